/*
 * Server TCP parameters whose ID concatenates host and port. A null host becomes the text "null",
 * so null and 8080 give "tcp_server_null_8080".
 */
package ru.g4.phch2.parameters;

import ru.g4.phch2.factory.ChannelParameters;

public class TCPServerParameters extends ChannelParameters {

    private static final long serialVersionUID = 1L;

    /**
     * null: принимать соединения на всех сетевых интерфейсах
     */
    private final String hostName;

    private final int port;

    public TCPServerParameters(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
    }

    @Override
    public String getChannelID() {
        return "tcp_server_" + hostName + "_" + port;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }
}
