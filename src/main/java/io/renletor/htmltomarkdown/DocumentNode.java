/*
 * Tree node read from JSON: Jackson calls the nested Builder's withContent and withChildren for
 * the matching keys, then build, and skips keys it does not know at both levels. Content has no
 * default, so a node without a content key keeps it null, while children starts as an empty list;
 * NON_ABSENT leaves absent values out when writing.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

/**
 * A node of the document structure with its child nodes.
 *
 * Lists missing from the JSON default to immutable empty lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = DocumentNode.Builder.class)
public record DocumentNode(
    @JsonProperty("content") NodeContent content,
    @JsonProperty("children") List<DocumentNode> children
) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link DocumentNode}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private NodeContent content;
        private List<DocumentNode> children = List.of();

        @JsonProperty("content") public Builder withContent(final NodeContent value) { this.content = value; return this; }
        /**
         * The list is stored as given, so passing null here leaves children null despite the empty
         * default.
         */
        @JsonProperty("children") public Builder withChildren(final List<DocumentNode> value) { this.children = value; return this; }

        public DocumentNode build() {
            return new DocumentNode(content, children);
        }
    }
}
