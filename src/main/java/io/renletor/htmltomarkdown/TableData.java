/*
 * Pairs a table's cell grid with the same table already rendered as Markdown; Jackson builds it
 * through Builder's withGrid, withMarkdown and build, skipping unknown keys. Neither field has a
 * default, so a missing grid or markdown key leaves that component null.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A table of the document: its cells and its Markdown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = TableData.Builder.class)
public record TableData(
    @JsonProperty("grid") TableGrid grid,
    @JsonProperty("markdown") String markdown
) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link TableData}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private TableGrid grid;
        private String markdown;

        /**
         * The nested grid object is read as a TableGrid, whose own builder supplies an empty cells
         * list when that key is missing.
         */
        @JsonProperty("grid") public Builder withGrid(final TableGrid value) { this.grid = value; return this; }
        @JsonProperty("markdown") public Builder withMarkdown(final String value) { this.markdown = value; return this; }

        public TableData build() {
            return new TableData(grid, markdown);
        }
    }
}
