/*
 * Lists the kinds of image source, each mapped to a snake_case JSON string.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ImageType {

    DataUri("data_uri"), InlineSvg("inline_svg"), External("external"), Relative("relative");

    private final String value;

    ImageType(final String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Matches ignoring case, so "DATA_URI" gives DataUri; null or unknown input throws
     * IllegalArgumentException.
     */
    @JsonCreator
    public static ImageType fromValue(String value) {
        for (var e : values()) {
            if (e.value.equalsIgnoreCase(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Unknown ImageType value: " + value);
    }

    /**
     * Returns the wire string, so concatenation prints data_uri, not DataUri.
     */
    @Override
    public String toString() {
        return this.value;
    }
}
