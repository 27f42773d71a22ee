/*
 * Maps code block styles to lower-case wire strings: Jackson writes getValue and reads through
 * fromValue, so JSON holds the string and never the constant name.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** Syntax of code blocks in Markdown output. */
public enum CodeBlockStyle {
	Indented("indented"), Backticks("backticks"), Tildes("tildes");

	private final String value;

	CodeBlockStyle(final String value) {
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
	public static CodeBlockStyle fromValue(String value) {
		for (var e : values()) {
			// Because case is ignored, "TILDES" and "tildes" both give Tildes; a null value never
			// matches and falls through to the exception.
			if (e.value.equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown CodeBlockStyle value: " + value);
	}

	/**
	 * Returns the wire value, not the constant name.
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
