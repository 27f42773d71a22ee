/*
 * Table cells as a list of rows, each row a list of cell strings, read by Jackson through Builder
 * with unknown keys skipped. A cell is reached as cells().get(row).get(column), and nothing here
 * requires rows of equal length.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

/**
 * The cell texts of a table, row by row.
 *
 * Lists missing from the JSON default to immutable empty lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = TableGrid.Builder.class)
public record TableGrid(
    @JsonProperty("cells") List<List<String>> cells
) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link TableGrid}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private List<List<String>> cells = List.of();

        /**
         * Keeps the outer list and its rows as given; an explicit null replaces the empty default.
         */
        @JsonProperty("cells") public Builder withCells(final List<List<String>> value) { this.cells = value; return this; }

        public TableGrid build() {
            return new TableGrid(cells);
        }
    }
}
