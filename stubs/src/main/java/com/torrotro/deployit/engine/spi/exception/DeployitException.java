/*
 * Stand-in for the maker's base platform error, which cannot be had here. A subclass may carry
 * HttpResponseCodeResult to choose the HTTP status it is answered with.
 */
package com.torrotro.deployit.engine.spi.exception;

public class DeployitException extends RuntimeException {
    public DeployitException(String messageFormat, Object... args) {
        super(String.format(messageFormat, args));
    }

    public DeployitException(Throwable cause) {
        super(cause);
    }

    public DeployitException(Throwable cause, String messageFormat, Object... args) {
        super(String.format(messageFormat, args), cause);
    }
}
