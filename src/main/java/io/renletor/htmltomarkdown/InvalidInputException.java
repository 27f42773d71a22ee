/*
 * Signals input the library rejected; the message-only constructor sets code 1, the code
 * checkLastError maps to this type.
 */
package io.renletor.htmltomarkdown;

public class InvalidInputException extends HtmlToMarkdownRsException {
    private static final long serialVersionUID = 1L;

    public InvalidInputException(String message) {
        super(1, message);
    }

    /**
     * This goes through the cause constructor, so getCode returns -1.
     */
    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
