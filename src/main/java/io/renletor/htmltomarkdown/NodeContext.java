/*
 * Describes one HTML node's position and kind: its type, tag, depth, index among siblings, parent
 * tag and whether it is inline. Jackson builds instances through the nested Builder, whose
 * with-prefixed setters match the snake_case keys. The record's own accessors drive serialization.
 * NON_ABSENT leaves out null values, so a node with no parentTag is written without a parent_tag
 * key.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Context information about an HTML node.
 */
@com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_ABSENT)
@com.fasterxml.jackson.databind.annotation.JsonDeserialize(builder = NodeContext.Builder.class)
public record NodeContext(
    @JsonProperty("node_type") NodeType nodeType,
    @JsonProperty("tag_name") String tagName,
    @JsonProperty("depth") long depth,
    @JsonProperty("index_in_parent") long indexInParent,
    @JsonProperty("parent_tag") @org.jspecify.annotations.Nullable String parentTag,
    @JsonProperty("is_inline") boolean isInline
) {
    /**
     * Create a new builder for NodeContext.
     */
    public static Builder builder() {
        // Every call returns a fresh builder whose fields start at Java defaults: null references,
        // 0 for depth and index, and false for isInline.
        return new Builder();
    }

    @JsonProperty("node_type")
    public NodeType nodeType() {
        return nodeType;
    }

    @JsonProperty("tag_name")
    public String tagName() {
        return tagName;
    }

    @JsonProperty("depth")
    public long depth() {
        return depth;
    }

    @JsonProperty("index_in_parent")
    public long indexInParent() {
        return indexInParent;
    }

    @JsonProperty("parent_tag")
    public @org.jspecify.annotations.Nullable String parentTag() {
        return parentTag;
    }

    @JsonProperty("is_inline")
    public boolean isInline() {
        return isInline;
    }

    /**
     * Builder for {@link NodeContext}.
     */
    @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
    @com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * Unknown JSON keys are ignored by this builder. Any key that never appears leaves its
         * field at the default above.
         */
        @JsonProperty("node_type")
        private NodeType nodeType;
        @JsonProperty("tag_name")
        private String tagName;
        /**
         * The depth field carries no annotation of its own; the JSON key "depth" reaches it
         * through withDepth.
         */
        private long depth;
        @JsonProperty("index_in_parent")
        private long indexInParent;
        @JsonProperty("parent_tag")
        private @org.jspecify.annotations.Nullable String parentTag;
        @JsonProperty("is_inline")
        private boolean isInline;

        @JsonProperty("node_type")
        public Builder withNodeType(NodeType value) {
            this.nodeType = value;
            return this;
        }

        @JsonProperty("tag_name")
        public Builder withTagName(String value) {
            this.tagName = value;
            return this;
        }

        @JsonProperty("depth")
        public Builder withDepth(long value) {
            this.depth = value;
            return this;
        }

        @JsonProperty("index_in_parent")
        public Builder withIndexInParent(long value) {
            this.indexInParent = value;
            return this;
        }

        /**
         * Null is allowed for the parent tag, and NON_ABSENT then omits it when the record is
         * serialized.
         */
        @JsonProperty("parent_tag")
        public Builder withParentTag(@org.jspecify.annotations.Nullable String value) {
            this.parentTag = value;
            return this;
        }

        @JsonProperty("is_inline")
        public Builder withIsInline(boolean value) {
            this.isInline = value;
            return this;
        }

        /**
         * Build copies the current values into a new record without validating them, so a missing
         * node_type or tag_name gives a record holding null.
         */
        public NodeContext build() {
            return new NodeContext(
                nodeType,
                tagName,
                depth,
                indexInParent,
                parentTag,
                isInline
            );
        }
    }
}
