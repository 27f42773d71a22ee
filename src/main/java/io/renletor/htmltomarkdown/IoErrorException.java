/*
 * Subtype of ConversionErrorException, so handlers catching that type also receive this one; both
 * constructors only pass their arguments up.
 */
package io.renletor.htmltomarkdown;

public class IoErrorException extends ConversionErrorException {
    private static final long serialVersionUID = 1L;

    public IoErrorException(String message) {
        super(message);
    }

    public IoErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
