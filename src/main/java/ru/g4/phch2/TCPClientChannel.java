/*
 * Connects as a TCP client to a host resolved once in the constructor; each tryConnect opens a new
 * socket to that address, applies socket options read from system properties when the object was
 * built, sets the socket timeout from the read timeout and installs the socket's streams.
 * cleanConnection closes the streams through the parent, then the socket. setReadTimeout also
 * updates a live socket so a changed timeout applies without reconnecting. main is a manual probe
 * that prints raw socket defaults and then writes timestamps through a channel while another
 * thread resets it.
 */
package ru.g4.phch2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Random;

import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.parameters.TCPClientParameters;
import ru.g4.utils.log.LoggingUtils;

/**
 * TCP клиент.
 * 
 */
public class TCPClientChannel extends StreamsBaseChannel {

    private InetAddress remoteAddress;

    private int remotePort;

    public TCPClientChannel(final String address, final int port) throws EOpenFailedException {
        this(new TCPClientParameters(address, port));
    }

    protected TCPClientChannel(final TCPClientParameters params) throws EOpenFailedException {
        super(params);
        // A null or empty host is rejected before any name lookup.
        if ((params.getHostName() == null) || (params.getHostName().equals(""))) {
            throw new IllegalArgumentException("Не задан адрес сервера");
        }
        try {
            // The name is resolved only here, so every later reconnect uses this same address; an
            // unknown host becomes EOpenFailedException.
            remoteAddress = InetAddress.getByName(params.getHostName());
        } catch (UnknownHostException e) {
            throw new EOpenFailedException("Не корректные настройки подключения " + params, e);
        }
        remotePort = params.getPort();
    }

    @Override
    protected synchronized void cleanConnection() {
        initLoggerParameters();
        // Streams are closed first through the parent, then the socket, and the field is nulled
        // even if closing failed.
        super.cleanConnection();
        if (socket != null) {
            try {
                log.info("Соединение разорвано");
                socket.close();
            } catch (IOException e) {
                log.info("Ошибка при закрытии сокета \n" + LoggingUtils.dumpThrowable(e));
            }
        }
        socket = null;
    }

    private volatile Socket socket;

    /**
     * These option fields are read from system properties per instance at construction; defaults
     * are keep-alive on, the other flags off and a linger timeout of 0, and a non-numeric timeout
     * makes Integer.parseInt throw.
     */
    private boolean socketKeepAlive = Boolean
            .parseBoolean(System.getProperty("ru.g4.phch2.tcp_client.socket.keep_alive", "true"));

    private boolean socketOOBInline = Boolean
            .parseBoolean(System.getProperty("ru.g4.phch2.tcp_client.socket.OOBInline", "false"));

    private boolean socketReuse = Boolean
            .parseBoolean(System.getProperty("ru.g4.phch2.tcp_client.socket.Reuse", "false"));

    private boolean socketSoLingerFlag = Boolean
            .parseBoolean(System.getProperty("ru.g4.phch2.tcp_client.socket.SoLinger.flag",
                                             "false"));

    private int socketSoLingerTimeout = Integer.parseInt(System
            .getProperty("ru.g4.phch2.tcp_client.socket.SoLinger.timeout",
                         "0"));

    private boolean socketTcpNoDelay = Boolean
            .parseBoolean(System.getProperty("ru.g4.phch2.tcp_client.socket.TcpNoDelay",
                                             "false"));

    @Override
    protected synchronized void tryConnect() throws IOException {
        // The Socket constructor connects immediately and blocks; a failure propagates as
        // IOException. The field is assigned before the options are set so cleanConnection can
        // still close it if an option call throws.
        socket = new Socket(remoteAddress, remotePort);
        socket.setKeepAlive(socketKeepAlive);
        socket.setOOBInline(socketOOBInline);
        socket.setReuseAddress(socketReuse);
        socket.setSoLinger(socketSoLingerFlag, socketSoLingerTimeout);
        socket.setTcpNoDelay(socketTcpNoDelay);
        final long readTimeout = getReadTimeout();
        // Socket treats 0 as no timeout, so a read timeout of 0 or less means reads block
        // indefinitely.
        socket.setSoTimeout(readTimeout > 0L ? (int) readTimeout : 0);
        setInputStream(socket.getInputStream());
        setOutputStream(socket.getOutputStream());
    }

    @Override
    public synchronized void setReadTimeout(long timeout) throws IOException {
        super.setReadTimeout(timeout);
        if (socket != null) {
            // When no socket exists yet, the new value is picked up by the next tryConnect through
            // getReadTimeout.
            socket.setSoTimeout(timeout > 0L ? (int) timeout : 0);
        }
    }

    /**
     * Manual probe: prints the default options of a plain socket to a host taken from a system
     * property, then writes the current time every 5 seconds through a channel to localhost:8899
     * while a second thread resets it at random.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        final Socket socket = new Socket(System.getProperty("ru.g4.phch2.tcp_client.probe_host",
                                                            "10.18.32.44"), 10010);
        System.out.println("res " + socket.getSendBufferSize());
        System.out.println("getOOBInline=" + socket.getOOBInline());
        System.out.println("getReuseAddress=" + socket.getReuseAddress());
        System.out.println("getSoLinger=" + socket.getSoLinger());
        System.out.println("getTcpNoDelay=" + socket.getTcpNoDelay());

        final IPhysicalChannel ch = new TCPClientChannel("localhost", 8899);
        ch.open();
        System.out.println("OPEN " + ch);
        final DataOutputStream out = new DataOutputStream(ch.out());
        ch.waitConnection();
        System.out.println("CONNECTED");
        new Thread(new Runnable() {

            @Override
            public void run() {
                Random r = new Random();
                while (!Thread.interrupted()) {
                    try {
                        // 25000 plus a random value below 10000 gives a pause of 25 to 35 seconds
                        // between forced resets.
                        Thread.sleep(25000 + r.nextInt(10000));
                        ch.reset();
                        System.err.println(" ! HARD RESET " + new Date().getTime() + " "
                                + new Date());
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }).start();
        while (true) {
            try {
                final Date d = new Date();
                System.out.println(" < " + d);
                out.writeLong(d.getTime());
            } catch (IOException e) {
                System.err.println(" < " + e);
                // After a failed write the loop waits for reconnection and continues, so the
                // timestamp that failed is not resent.
                ch.waitConnection();
            }
            Thread.sleep(5000L);
        }
    }
}
