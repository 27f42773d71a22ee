/*
 * Parses JSON into a given type with its own snake_case mapper and turns any parse failure into an
 * HtmlToMarkdownRsException.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

public final class JsonUtil {

	/**
	 * Unlike the converter's mapper, this one omits null fields on write and registers no
	 * byte-array serializer.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module())
			.findAndRegisterModules().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);

	private JsonUtil() {
	}

	public static <T> T fromJson(String json, Class<T> targetClass) throws HtmlToMarkdownRsException {
		try {
			return MAPPER.readValue(json, targetClass);
		} catch (Exception e) {
			// The message names the target type, for example "Failed to parse LinkMetadata from
			// JSON: " followed by Jackson's message; the code is -1.
			throw new HtmlToMarkdownRsException(
					"Failed to parse " + targetClass.getSimpleName() + " from JSON: " + e.getMessage(), e);
		}
	}
}
