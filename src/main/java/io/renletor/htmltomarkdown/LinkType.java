/*
 * Classifies a link target; each constant serializes as its lowercase string.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum LinkType {
	Anchor("anchor"), Internal("internal"), External("external"), Email("email"), Phone("phone"), Other("other");

	private final String value;

	LinkType(final String value) {
		this.value = value;
	}

	@JsonValue
	public String getValue() {
		return value;
	}

	/**
	 * The lookup ignores case, so "EMAIL" gives Email; unknown or null input throws
	 * IllegalArgumentException.
	 */
	@JsonCreator
	public static LinkType fromValue(String value) {
		for (var e : values()) {
			if (e.value.equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown LinkType value: " + value);
	}

	@Override
	public String toString() {
		return this.value;
	}
}
