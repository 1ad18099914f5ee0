/*
 * Serves as a TCP server channel: open binds a listening socket, on all interfaces or on one
 * address, and keeps it between connections, while tryConnect blocks in accept, configures the
 * accepted client socket from system properties and installs its streams. Only one client is
 * served at a time: tryConnect does nothing while a client is set, and cleanConnection drops the
 * client so the next tryConnect accepts a new one. close drops the client connection through the
 * parent, then closes the listening socket. main opens a server on port 8899, waits for a client
 * and reads one byte.
 */
package ru.g4.phch2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.parameters.TCPServerParameters;
import ru.g4.utils.log.LoggingUtils;

/**
 * TCP сервер
 * 
 * 
 */
public class TCPServerChannel extends StreamsBaseChannel {

    /**
     * Создание сервера, принимающего соединения на всех сетевых интерфейсах
     * 
     * @param port
     *            локальный порт для входящих подключений.
     */
    public TCPServerChannel(final int port) {
        // A null host makes open bind the listening socket to all interfaces.
        this(new TCPServerParameters(null, port));
    }

    public TCPServerChannel(TCPServerParameters params) {
        super(params);
    }

    /**
     * Создание сервера, принимающего соединения на выбранном сетевом интерфейсе
     * 
     * @param ip
     *            локальный IP адрес для входящих подключений
     * @param port
     *            локальный порт для входящих подключений
     */
    public TCPServerChannel(final InetAddress ip, final int port) {
        this(new TCPServerParameters(ip.getHostAddress(), port));
    }

    @Override
    protected synchronized void cleanConnection() {
        super.cleanConnection();
        try {
            // Any failure while closing the client is only logged, so cleanConnection never
            // throws.
            if (client != null) {
                client.close();
                client = null;
                log.info("Cоединение разорвано.");
            }
        } catch (Throwable e) {
            log.warn("Ошибка закрытия сокета.\n" + LoggingUtils.dumpThrowable(e));
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // The parent close drops the client connection first; closing the listening socket
        // afterwards releases the port and makes a thread blocked in accept fail with
        // SocketException.
        super.close();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                log.warn("Не могу закрыть серверный сокет.\n" + LoggingUtils.dumpThrowable(e));
            } catch (Throwable e) {
                log.warn("Ошибка закрытия серверного сокета.\n" + LoggingUtils.dumpThrowable(e));
            }
        }
    }

    /**
     * сокет для ожидания входных подключений
     */
    private volatile ServerSocket socket = null;

    /**
     * Клиентский сокет из j.io
     */
    private volatile Socket client = null;

    @Override
    public void open() throws EOpenFailedException, IOException {
        // An already open channel returns at once without taking the lock.
        if (!isOpen()) {
            synchronized (this) {
                initLoggerParameters();
                final TCPServerParameters params = (TCPServerParameters) getParameters();
                // The listening socket is created only when absent or closed, e.g. after close, so
                // a repeated open reuses a socket that is still bound.
                if ((socket == null) || (socket.isClosed())) {
                    final String ip = params.getHostName();
                    final int port = params.getPort();
                    if (ip != null) {
                        // A backlog of 0 lets ServerSocket use its default queue length.
                        socket = new ServerSocket(port, 0, InetAddress.getByName(ip));
                        log.info("Открыли сокет на " + ip + ":" + port);
                    } else {
                        socket = new ServerSocket(port);
                        log.info("Открыли сокет на порту " + port);
                    }
                }
                super.open();
            }
        }
    }

    private boolean socketKeepAlive = Boolean.parseBoolean(System
            .getProperty("ru.g4.phch2.tcp_server.client_socket.keep_alive",
                         "true"));

    private boolean socketOOBInline =
            Boolean.parseBoolean(System.getProperty("ru.g4.phch2.tcp_server.client_socket.OOBInline",
                                                    "false"));

    private boolean socketReuse = Boolean.parseBoolean(System
            .getProperty("ru.g4.phch2.tcp_server.client_socket.Reuse",
                         "false"));

    private boolean socketSoLingerFlag = Boolean.parseBoolean(System
            .getProperty("ru.g4.phch2.tcp_server.client_socket.SoLinger.flag",
                         "false"));

    private int socketSoLingerTimeout = Integer.parseInt(System
            .getProperty("ru.g4.phch2.tcp_server.client_socket.SoLinger.timeout",
                         "0"));

    private boolean socketTcpNoDelay = Boolean.parseBoolean(System
            .getProperty("ru.g4.phch2.tcp_server.client_socket.TcpNoDelay",
                         "false"));

    @Override
    protected void tryConnect() throws IOException {
        initLoggerParameters();
        // Accepting happens only while the channel is open and no client is held, which keeps the
        // server at one client.
        if (isOpen() && (client == null)) {
            log.info("Ожидание входящего подключения...");
            // accept blocks outside the lock so the synchronized close and cleanConnection can
            // still run and end the wait.
            Socket s = socket.accept();
            log.info("... подключен клиент " + s.getInetAddress().getHostAddress() + ":"
                    + s.getPort());
            // The client and its options are installed under the lock so the synchronized
            // cleanConnection cannot interleave with a half-configured client.
            synchronized (this) {
                client = s;
                final long readTimeout = getReadTimeout();
                client.setKeepAlive(socketKeepAlive);
                client.setOOBInline(socketOOBInline);
                client.setReuseAddress(socketReuse);
                client.setSoLinger(socketSoLingerFlag, socketSoLingerTimeout);
                client.setTcpNoDelay(socketTcpNoDelay);
                client.setSoTimeout(readTimeout > 0L ? (int) readTimeout : 0);
                setInputStream(client.getInputStream());
                setOutputStream(client.getOutputStream());

            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println(new Character('R'));
        IPhysicalChannel ch = new TCPServerChannel(8899);
        // A read timeout of 1000 ms is set before open, so it is applied to the client socket when
        // accept returns.
        ch.setReadTimeout(1000L);
        ch.open();
        System.out.println("OPEN " + ch);
        ch.waitConnection();
        System.out.println("CONNECTED");
        ch.in().read();
    }

}
