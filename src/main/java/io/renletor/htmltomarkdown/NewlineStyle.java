package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Line break syntax in Markdown
 *
 * Controls how `<br>` elements are rendered in Markdown output. Different Markdown
 * parsers and flavors support different line break syntaxes. Choose the style that
 * matches your target Markdown processor's capabilities.
 */
public enum NewlineStyle {
    Spaces("spaces"),
    Backslash("backslash");

    private final String value;

    NewlineStyle(final String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case, so "SPACES" gives Spaces. Null or unknown input throws
     * IllegalArgumentException.
     */
    @JsonCreator
    public static NewlineStyle fromValue(String value) {
        for (NewlineStyle e : NewlineStyle.values()) {
            if (e.value.equalsIgnoreCase(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Unknown NewlineStyle value: " + value);
    }

    /**
     * Returns the wire value ("spaces"), not the constant name.
     */
    @Override
    public String toString() {
        return this.value;
    }
}
