/*
 * Maps heading styles to lower-case wire strings that Jackson writes via getValue and reads via
 * fromValue, so "atx_closed" becomes AtxClosed.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** Heading syntax in Markdown output. */
public enum HeadingStyle {
	Atx("atx"), AtxClosed("atx_closed"), Setext("setext");

	private final String value;

	HeadingStyle(final String value) {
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
	public static HeadingStyle fromValue(String value) {
		for (var e : values()) {
			// Ignoring case lets "ATX_CLOSED" map to AtxClosed, which OptionsTest relies on; the
			// constant name "AtxClosed" itself matches nothing because it lacks the underscore.
			if (e.value.equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown HeadingStyle value: " + value);
	}

	/**
	 * Returns the wire value, not the constant name.
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
