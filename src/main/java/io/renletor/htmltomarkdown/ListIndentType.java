/*
 * Selects spaces or tabs for list indentation and maps each to its lowercase JSON string.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** Style of indentation for list items. */
public enum ListIndentType {
	/** Use spaces for indentation */
	Spaces("spaces"),
	/** Use tabs for indentation */
	Tabs("tabs");

	private final String value;

	ListIndentType(final String value) {
		this.value = value;
	}

	@JsonValue
	public String getValue() {
		return value;
	}

	/**
	 * The comparison ignores case, so "TABS" yields Tabs; anything else, including null, throws
	 * IllegalArgumentException.
	 */
	@JsonCreator
	public static ListIndentType fromValue(String value) {
		for (var e : values()) {
			if (e.value.equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown ListIndentType value: " + value);
	}

	/**
	 * Returns the JSON form, for example "spaces", so logs and concatenation show the wire value.
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
