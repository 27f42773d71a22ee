package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** Link rendering style in Markdown output. */
public enum LinkStyle {
	/** Inline links: `[text](url)` */
	Inline("inline"),

	/**
	 * Reference-style links: `[text][1]` with references at end.
	 */
	Reference("reference");

	private final String value;

	LinkStyle(final String value) {
		this.value = value;
	}

	@JsonValue
	public String getValue() {
		return value;
	}

	/**
	 * Matches the wire value without regard to case, so "REFERENCE" gives Reference; anything else
	 * throws IllegalArgumentException.
	 */
	@JsonCreator
	public static LinkStyle fromValue(String value) {
		for (var e : values()) {
			if (e.value.equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown LinkStyle value: " + value);
	}

	/**
	 * Returns the wire value, not the constant name.
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
