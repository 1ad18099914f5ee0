/*
 * IOException subtype that open() declares; the TCP client constructor throws it for an unparsable
 * host.
 */
package ru.g4.phch2.error;

import java.io.IOException;

public class EOpenFailedException extends IOException {

    private static final long serialVersionUID = 1L;

    public EOpenFailedException(String message) {
        super(message);
    }

    public EOpenFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
