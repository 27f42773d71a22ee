/*
 * Maps the two destination escaping styles to JSON wire strings; OptionsTest shows AngleBrackets
 * writing </a b>, while its default output writes /a%20b.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** How a link or image destination holding a space or parenthesis is written. */
public enum UrlEscapeStyle {
	Percent("percent"), AngleBrackets("angle_brackets");

	private final String value;

	UrlEscapeStyle(final String value) {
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
	public static UrlEscapeStyle fromValue(String value) {
		for (var e : values()) {
			// Ignoring case, "ANGLE_BRACKETS" also maps to AngleBrackets.
			if (e.value.equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown UrlEscapeStyle value: " + value);
	}

	/**
	 * Returns the wire value, not the constant name.
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
