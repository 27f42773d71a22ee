/*
 * Maps the ways of rendering mark elements to lower-case wire strings that Jackson uses both when
 * writing, through getValue, and when reading, through fromValue.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** How `<mark>` elements are written. */
public enum HighlightStyle {
	DoubleEqual("double_equal"), Html("html"), Bold("bold"), None("none");

	private final String value;

	HighlightStyle(final String value) {
		this.value = value;
	}

	@JsonValue
	public String getValue() {
		return value;
	}

	/**
	 * Matches the wire value without regard to case; anything else throws
	 * IllegalArgumentException.
	 */
	@JsonCreator
	public static HighlightStyle fromValue(String value) {
		for (var e : values()) {
			// Ignoring case is what lets the JSON "Html" in OptionsTest become Html; DoubleEqual
			// still needs its underscore, as "double_equal" or "DOUBLE_EQUAL".
			if (e.value.equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown HighlightStyle value: " + value);
	}

	/**
	 * Returns the wire value, not the constant name.
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
