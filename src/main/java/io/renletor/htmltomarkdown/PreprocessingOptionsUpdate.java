/*
 * Partial preprocessing settings where a null Boolean means not given, so only fields that were
 * set reach the JSON: a builder with just withEnabled(true) writes {"enabled":true}. Jackson reads
 * the record back through Builder, matching the snake_case keys remove_navigation and remove_forms
 * to their with-methods and then calling build.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import org.jspecify.annotations.Nullable;

/**
 * Preprocessing run before conversion. Every component is nullable and null components are left
 * out of the JSON; when enabled, removeNavigation drops nav elements and removeForms drops form
 * elements, with their content.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = PreprocessingOptionsUpdate.Builder.class)
public record PreprocessingOptionsUpdate(
    @JsonProperty("enabled") @Nullable Boolean enabled,
    @JsonProperty("remove_navigation") @Nullable Boolean removeNavigation,
    @JsonProperty("remove_forms") @Nullable Boolean removeForms
) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link PreprocessingOptionsUpdate}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private @Nullable Boolean enabled;
        @JsonProperty("remove_navigation") private @Nullable Boolean removeNavigation;
        @JsonProperty("remove_forms") private @Nullable Boolean removeForms;

        /**
         * Each with-method returns the same builder so calls chain, and a later call for the same
         * field overwrites the earlier value, null included.
         */
        @JsonProperty("enabled") public Builder withEnabled(final @Nullable Boolean value) { this.enabled = value; return this; }
        @JsonProperty("remove_navigation") public Builder withRemoveNavigation(final @Nullable Boolean value) { this.removeNavigation = value; return this; }
        @JsonProperty("remove_forms") public Builder withRemoveForms(final @Nullable Boolean value) { this.removeForms = value; return this; }

        /**
         * No field is checked here; a builder with nothing set gives three nulls, which serialize
         * to {}.
         */
        public PreprocessingOptionsUpdate build() {
            return new PreprocessingOptionsUpdate(enabled, removeNavigation, removeForms);
        }
    }
}
