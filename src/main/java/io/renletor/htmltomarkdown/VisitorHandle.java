package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreType;

import org.jspecify.annotations.Nullable;

/**
 * A caller's visitor, handed in through {@link ConversionOptionsUpdate#visitor()}. It is never
 * written into the options JSON.
 */
@JsonIgnoreType
@FunctionalInterface
public interface VisitorHandle {
	/**
	 * Called once for each element of the body, after the element's children are converted.
	 * Returns null to keep {@code markdown}, or the text that replaces it ("" drops the element).
	 * An exception stops the conversion and reaches the caller as the cause of the failure.
	 */
	@Nullable
	String visitElement(NodeContext context, String markdown);
}
