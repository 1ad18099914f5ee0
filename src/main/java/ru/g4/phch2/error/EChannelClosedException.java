/*
 * Message-less IOException that waitConnection throws when the channel is not open.
 */
package ru.g4.phch2.error;

import java.io.IOException;

public class EChannelClosedException extends IOException {

    private static final long serialVersionUID = 1L;
}
