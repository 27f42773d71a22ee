/*
 * Carries the outcome of a conversion: optional text content and document structure, metadata, and
 * lists of tables and warnings. Jackson reads it from JSON through Builder, ignoring unknown keys.
 * When written out, null content and document are omitted, while metadata, tables and warnings are
 * written as held.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import org.jspecify.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ConversionResult.Builder.class)
public record ConversionResult(
    @JsonProperty("content") @Nullable String content,
    @JsonProperty("document") @Nullable DocumentStructure document,
    @JsonProperty("metadata") HtmlMetadata metadata,
    @JsonProperty("tables") List<TableData> tables,
    @JsonProperty("warnings") List<ProcessingWarning> warnings
) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link ConversionResult}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private @Nullable String content;
        private @Nullable DocumentStructure document;
        /**
         * metadata starts null and, unlike the lists below, has no default, so build() passes on
         * whatever withMetadata last set.
         */
        private HtmlMetadata metadata;
        /**
         * tables and warnings start as empty immutable lists. A result built, or read from JSON,
         * without these keys therefore carries empty lists rather than null.
         */
        private List<TableData> tables = List.of();
        private List<ProcessingWarning> warnings = List.of();

        @JsonProperty("content") public Builder withContent(final @Nullable String value) { this.content = value; return this; }
        @JsonProperty("document") public Builder withDocument(final @Nullable DocumentStructure value) { this.document = value; return this; }
        @JsonProperty("metadata") public Builder withMetadata(final HtmlMetadata value) { this.metadata = value; return this; }
        @JsonProperty("tables") public Builder withTables(final List<TableData> value) { this.tables = value; return this; }
        @JsonProperty("warnings") public Builder withWarnings(final List<ProcessingWarning> value) { this.warnings = value; return this; }

        /**
         * Each call creates a new record from the current fields and passes the list references
         * through unchanged.
         */
        public ConversionResult build() {
            return new ConversionResult(
                content, document, metadata, tables, warnings
            );
        }
    }
}
