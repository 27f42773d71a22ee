/*
 * Holds an image's width and height, which Jackson reads from JSON through the builder.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ImageDimensions.Builder.class)
public record ImageDimensions(@JsonProperty("width") int width, @JsonProperty("height") int height) {
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Jackson fills the builder through the with-prefixed setters and ignores unknown keys; a
	 * missing key keeps the int default 0, so JSON without height yields height 0 rather than an
	 * error.
	 */
	@JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class Builder {
		private int width;
		private int height;

		@JsonProperty("width")
		public Builder withWidth(int value) {
			this.width = value;
			return this;
		}

		@JsonProperty("height")
		public Builder withHeight(int value) {
			this.height = value;
			return this;
		}

		public ImageDimensions build() {
			return new ImageDimensions(width, height);
		}
	}
}
