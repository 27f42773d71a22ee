/*
 * Holds the single tier strategy Auto, whose wire string "auto" is what Jackson writes via
 * getValue and reads via fromValue.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** Conversion tier selection. */
public enum TierStrategy {
	Auto("auto");

	private final String value;

	TierStrategy(final String value) {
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
	public static TierStrategy fromValue(String value) {
		for (var e : values()) {
			// With one constant, any string other than "auto" in some letter case throws.
			if (e.value.equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown TierStrategy value: " + value);
	}

	/**
	 * Returns the wire value, not the constant name.
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
