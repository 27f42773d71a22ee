/*
 * Describes one image found during conversion: its source, optional alt text, title and
 * dimensions, its ImageType and its raw attributes. Jackson builds it through Builder, which
 * ignores unknown keys.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * On write, a null alt, title or dimensions is left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ImageMetadata.Builder.class)
public record ImageMetadata(@JsonProperty("src") String src, @JsonProperty("alt") @Nullable String alt,
		@JsonProperty("title") @Nullable String title,
		@JsonProperty("dimensions") @Nullable ImageDimensions dimensions, @JsonProperty("image_type") ImageType imageType,
		@JsonProperty("attributes") Map<String, String> attributes) {
	public static Builder builder() {
		return new Builder();
	}

	@JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class Builder {
		/**
		 * There is no default, so a JSON object without src yields a record whose src is null.
		 */
		private String src;
		private @Nullable String alt;
		private @Nullable String title;
		private @Nullable ImageDimensions dimensions;
		/**
		 * image_type goes through ImageType.fromValue, so an unrecognized string makes
		 * deserialization fail instead of leaving the field null.
		 */
		@JsonProperty("image_type")
		private ImageType imageType;
		/**
		 * Defaults to an empty immutable map, so JSON without an attributes key yields an empty
		 * map rather than null.
		 */
		private Map<String, String> attributes = Map.of();

		@JsonProperty("src")
		public Builder withSrc(String value) {
			this.src = value;
			return this;
		}

		@JsonProperty("alt")
		public Builder withAlt(@Nullable String value) {
			this.alt = value;
			return this;
		}

		@JsonProperty("title")
		public Builder withTitle(@Nullable String value) {
			this.title = value;
			return this;
		}

		@JsonProperty("dimensions")
		public Builder withDimensions(@Nullable ImageDimensions value) {
			this.dimensions = value;
			return this;
		}

		@JsonProperty("image_type")
		public Builder withImageType(ImageType value) {
			this.imageType = value;
			return this;
		}

		@JsonProperty("attributes")
		public Builder withAttributes(Map<String, String> value) {
			this.attributes = value;
			return this;
		}

		public ImageMetadata build() {
			return new ImageMetadata(src, alt, title, dimensions, imageType, attributes);
		}
	}
}
