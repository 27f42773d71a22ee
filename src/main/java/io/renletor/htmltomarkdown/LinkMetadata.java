/*
 * Describes one link from the converted document: href, visible text, optional title, LinkType,
 * rel values and raw attributes, built from JSON by its builder.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * On write, a null title is left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = LinkMetadata.Builder.class)
public record LinkMetadata(@JsonProperty("href") String href, @JsonProperty("text") String text,
		@JsonProperty("title") @Nullable String title, @JsonProperty("link_type") LinkType linkType,
		@JsonProperty("rel") List<String> rel, @JsonProperty("attributes") Map<String, String> attributes) {
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Unknown keys are ignored. href and text stay null when missing, while rel and attributes
	 * default to empty immutable collections.
	 */
	@JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class Builder {
		private String href;
		private String text;
		private @Nullable String title;
		/**
		 * link_type passes through LinkType.fromValue, so its casing is ignored and an unknown
		 * value fails the whole parse.
		 */
		@JsonProperty("link_type")
		private LinkType linkType;
		private List<String> rel = List.of();
		private Map<String, String> attributes = Map.of();

		@JsonProperty("href")
		public Builder withHref(String value) {
			this.href = value;
			return this;
		}

		@JsonProperty("text")
		public Builder withText(String value) {
			this.text = value;
			return this;
		}

		@JsonProperty("title")
		public Builder withTitle(@Nullable String value) {
			this.title = value;
			return this;
		}

		@JsonProperty("link_type")
		public Builder withLinkType(LinkType value) {
			this.linkType = value;
			return this;
		}

		@JsonProperty("rel")
		public Builder withRel(List<String> value) {
			this.rel = value;
			return this;
		}

		@JsonProperty("attributes")
		public Builder withAttributes(Map<String, String> value) {
			this.attributes = value;
			return this;
		}

		public LinkMetadata build() {
			return new LinkMetadata(href, text, title, linkType, rel, attributes);
		}
	}
}
