package ru.g4.phch2.error;

import java.io.IOException;

/**
 * Истёк таймаут чтения; соединение при этом не разрывается
 */
public class ETimeOutException extends IOException {

    private static final long serialVersionUID = 1L;

    public ETimeOutException() {
        super();
    }

    public ETimeOutException(String message) {
        super(message);
    }
}
