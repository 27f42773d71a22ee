/*
 * Conversion failure raised under HtmlToMarkdownRsException; its two constructors differ in which
 * superclass constructor, and so which code, they use.
 */
package io.renletor.htmltomarkdown;

public class ConversionErrorException extends HtmlToMarkdownRsException {
    private static final long serialVersionUID = 1L;

    /**
     * Code 2 matches the mapping in checkLastError.
     */
    public ConversionErrorException(String message) {
        super(2, message);
    }

    /**
     * This form carries code -1, not 2.
     */
    public ConversionErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
