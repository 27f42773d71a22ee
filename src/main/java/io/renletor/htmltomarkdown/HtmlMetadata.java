/*
 * Links and images collected from a document, read by Jackson through the nested Builder's
 * withLinks, withImages and build, with unknown keys skipped. Since both builder lists start
 * empty, the JSON {} yields a record whose links and images are empty lists rather than null;
 * NON_ABSENT leaves absent values out when the record is written.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

/**
 * Links and images found in the document.
 *
 * Lists missing from the JSON default to immutable empty lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = HtmlMetadata.Builder.class)
public record HtmlMetadata(
    @JsonProperty("links") List<LinkMetadata> links,
    @JsonProperty("images") List<ImageMetadata> images
) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link HtmlMetadata}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private List<LinkMetadata> links = List.of();
        private List<ImageMetadata> images = List.of();

        /**
         * Both setters store the list reference unchanged, so a null argument overrides the empty
         * default and reaches the record as null.
         */
        @JsonProperty("links") public Builder withLinks(final List<LinkMetadata> value) { this.links = value; return this; }
        @JsonProperty("images") public Builder withImages(final List<ImageMetadata> value) { this.images = value; return this; }

        public HtmlMetadata build() {
            return new HtmlMetadata(links, images);
        }
    }
}
