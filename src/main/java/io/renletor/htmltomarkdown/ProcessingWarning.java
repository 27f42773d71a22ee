/*
 * Single-message warning read from JSON through Builder's withMessage and build, with unknown keys
 * ignored; a missing message key leaves message null, and NON_ABSENT drops that null when the
 * record is written back.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A warning raised during conversion.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ProcessingWarning.Builder.class)
public record ProcessingWarning(
    @JsonProperty("message") String message
) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link ProcessingWarning}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String message;

        /**
         * Returns this so the call chains into build, as in builder().withMessage("m").build().
         */
        @JsonProperty("message") public Builder withMessage(final String value) { this.message = value; return this; }

        public ProcessingWarning build() {
            return new ProcessingWarning(message);
        }
    }
}
