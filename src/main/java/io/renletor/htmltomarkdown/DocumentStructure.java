/*
 * Root of the document tree holding the top-level DocumentNode list; Jackson reads it through
 * Builder's withNodes and build, skipping unknown keys, and NON_ABSENT leaves absent values out
 * when writing.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

/**
 * The structure of the document, as a tree of nodes.
 *
 * Lists missing from the JSON default to immutable empty lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = DocumentStructure.Builder.class)
public record DocumentStructure(
    @JsonProperty("nodes") List<DocumentNode> nodes
) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link DocumentStructure}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private List<DocumentNode> nodes = List.of();

        /**
         * The reference is kept as given, not copied, so a null argument replaces the empty
         * default and the record then holds null.
         */
        @JsonProperty("nodes") public Builder withNodes(final List<DocumentNode> value) { this.nodes = value; return this; }

        public DocumentStructure build() {
            return new DocumentStructure(nodes);
        }
    }
}
