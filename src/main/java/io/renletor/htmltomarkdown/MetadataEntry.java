/*
 * Key and value pair read from JSON through Builder's withKey, withValue and build, with unknown
 * keys skipped. Unlike the list fields of the sibling records, both strings have no default and
 * stay null when their key is missing; NON_ABSENT then leaves those nulls out when writing.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A named entry of a metadata block.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = MetadataEntry.Builder.class)
public record MetadataEntry(
    @JsonProperty("key") String key,
    @JsonProperty("value") String value
) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link MetadataEntry}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String key;
        private String value;

        @JsonProperty("key") public Builder withKey(final String value) { this.key = value; return this; }
        @JsonProperty("value") public Builder withValue(final String value) { this.value = value; return this; }

        /**
         * Each call makes a new record from the current fields, so the builder can be reused and
         * later with-calls do not change records already built.
         */
        public MetadataEntry build() {
            return new MetadataEntry(key, value);
        }
    }
}
