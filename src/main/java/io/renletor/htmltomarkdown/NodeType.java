/*
 * Maps the element kinds handed to a visitor to snake_case wire strings; Jackson writes getValue
 * and reads through fromValue, so "list_item" becomes ListItem and "table_cell" TableCell.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** Kind of element handed to a visitor. */
public enum NodeType {
	/**
	 * Inside this enum the simple name List in an expression resolves to the constant, so a call
	 * such as List.of here would need java.util.List written out.
	 */
	Heading("heading"), Paragraph("paragraph"), Blockquote("blockquote"), List("list"),
	ListItem("list_item"), Link("link"), Image("image"), Strong("strong"), Emphasis("emphasis"),
	Code("code"), CodeBlock("code_block"), Table("table"), TableRow("table_row"),
	TableCell("table_cell"), LineBreak("line_break"), HorizontalRule("horizontal_rule"),
	DefinitionList("definition_list"), DefinitionTerm("definition_term"),
	DefinitionDescription("definition_description"), Strikethrough("strikethrough"),
	Highlight("highlight"), Subscript("subscript"), Superscript("superscript"), Element("element");

	private final String value;

	NodeType(final String value) {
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
	public static NodeType fromValue(String value) {
		for (var e : values()) {
			// Each lookup scans the 24 constants in declaration order.
			if (e.value.equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown NodeType value: " + value);
	}

	/**
	 * Returns the wire value, not the constant name.
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
