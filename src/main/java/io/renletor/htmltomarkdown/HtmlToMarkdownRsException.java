/*
 * Base checked exception for the converter, carrying a numeric error code; instances built from a
 * message and a cause get code -1.
 */
package io.renletor.htmltomarkdown;

public class HtmlToMarkdownRsException extends Exception {

	private static final long serialVersionUID = 1L;

	final private int code;

	public HtmlToMarkdownRsException(int code, String message) {
		super(message);
		this.code = code;
	}

	public HtmlToMarkdownRsException(String message, Throwable cause) {
		super(message, cause);
		this.code = -1;
	}

	public int getCode() {
		return code;
	}
}
