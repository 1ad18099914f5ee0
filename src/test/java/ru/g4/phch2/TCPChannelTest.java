/*
 * Exercises TCP client and server channels on loopback ports: data exchange, reconnect after
 * reset, read timeouts, the exceptions for closed, unconnected and broken channels, and reopening
 * a server after close. Every channel made through open() is recorded and closed after the test.
 * connectedPair builds a server and client with a chosen server read timeout and waits until both
 * report a connection. The rule fails any test that runs over 20 seconds.
 */
package ru.g4.phch2;

import static org.junit.Assert.assertArrayEquals;
import static ru.g4.phch2.TestChannels.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.error.EChannelResetException;
import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.error.ETimeOutException;

public class TCPChannelTest {

    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private final List<IPhysicalChannel> channels = new ArrayList<IPhysicalChannel>();

    @After
    public void closeChannels() throws IOException {
        for (IPhysicalChannel channel : channels) {
            channel.close();
        }
    }

    /**
     * The channel is recorded before open(), so it is closed after the test even when open()
     * throws.
     */
    private <T extends IPhysicalChannel> T open(T channel) throws IOException {
        channels.add(channel);
        channel.open();
        return channel;
    }

    /**
     * Открытые и соединённые сервер [0] и клиент [1] на свободном порту
     */
    private IPhysicalChannel[] connectedPair(long serverReadTimeout) throws Exception {
        final int port = TestChannels.freeTcpPort();
        final TCPServerChannel server = new TCPServerChannel(port);
        server.setReadTimeout(serverReadTimeout);
        open(server);
        final IPhysicalChannel client = open(new TCPClientChannel("127.0.0.1", port));
        server.waitConnection();
        client.waitConnection();
        return new IPhysicalChannel[] { server, client };
    }


    @Test
    public void serverOnInterfaceAndClientExchangeBytes() throws Exception {
        final int port = TestChannels.freeTcpPort();
        final IPhysicalChannel server = open(new TCPServerChannel(InetAddress.getByName("127.0.0.1"), port));
        final IPhysicalChannel client = open(new TCPClientChannel("127.0.0.1", port));
        assertTrue(client.waitConnection(5000L));
        assertTrue(server.waitConnection(5000L));
        client.out().write(new byte[] { 1, 2, 3 });
        client.out().write(4);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, read(server, 4));
        server.out().write(new byte[] { 5, 6 });
        assertArrayEquals(new byte[] { 5, 6 }, read(client, 2));
        try {
            new Socket("127.0.0.2", port).close();
            fail("сервер слушает не только 127.0.0.1");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void clientResetReconnectsAndServerAcceptsAgain() throws Exception {
        final IPhysicalChannel[] pair = connectedPair(0L);
        // Reset drops the client's link and the client reconnects. The server's first read hits
        // the dropped connection and must fail. After waitConnection the server has the new link,
        // where byte 9 is waiting.
        pair[1].reset();
        pair[1].waitConnection();
        pair[1].out().write(9);
        try {
            pair[0].in().read();
            fail("чтение из разорванного соединения");
        } catch (IOException expected) {
        }
        pair[0].waitConnection();
        assertEquals(9, pair[0].in().read());
        pair[0].out().write(10);
        assertEquals(10, pair[1].in().read());
    }

    @Test
    public void readTimeoutKeepsConnection() throws Exception {
        // With a 300 ms server read timeout and no data, read() must throw ETimeOutException, yet
        // the link stays up and byte 7 sent afterwards still arrives.
        final IPhysicalChannel[] pair = connectedPair(300L);
        try {
            pair[0].in().read();
            fail("нет таймаута чтения");
        } catch (ETimeOutException expected) {
        }
        assertTrue(pair[0].isConnected());
        pair[1].out().write(7);
        assertEquals(7, pair[0].in().read());
    }

    @Test
    public void errorPaths() throws Exception {
        // "[::1" has an unclosed bracket and is rejected by the constructor, while an empty host
        // gives IllegalArgumentException instead.
        try {
            new TCPClientChannel("[::1", 1);
            fail();
        } catch (EOpenFailedException expected) {
        }
        try {
            new TCPClientChannel("", 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // This channel is never opened, so both streams must throw EChannelClosedException.
        final TCPClientChannel closed = new TCPClientChannel("127.0.0.1", TestChannels.freeTcpPort());
        try {
            closed.in().read();
            fail();
        } catch (EChannelClosedException expected) {
        }
        try {
            closed.out().write(1);
            fail();
        } catch (EChannelClosedException expected) {
        }
        // This channel is open, but nothing listens on the port, so I/O must throw
        // EChannelDisconnectedException.
        final IPhysicalChannel unconnected = open(new TCPClientChannel("127.0.0.1", TestChannels.freeTcpPort()));
        try {
            unconnected.in().read();
            fail();
        } catch (EChannelDisconnectedException expected) {
        }
        try {
            unconnected.out().write(1);
            fail();
        } catch (EChannelDisconnectedException expected) {
        }

        final IPhysicalChannel[] pair = connectedPair(0L);
        pair[0].close();
        // The first writes after the peer closed can still succeed, so up to 100 blocks of 1 KiB
        // are sent over about 2 seconds, and one of them must fail.
        try {
            for (int i = 0; i < 100; i++) {
                pair[1].out().write(new byte[1024]);
                Thread.sleep(20L);
            }
            fail("запись в закрытое соединение удалась");
        } catch (IOException expected) {
        }
        try {
            pair[1].in().read();
            fail();
        } catch (EChannelResetException expected) {
        }
    }

    @Test
    public void closeOfWaitingServerReturnsAndPortOpensAgain() throws Exception {
        final int port = TestChannels.freeTcpPort();
        final TCPServerChannel server = open(new TCPServerChannel(port));
        // Gives the server time to start waiting for a client, so close() is measured against a
        // blocked wait and must return within a second.
        Thread.sleep(200L);
        final long start = System.currentTimeMillis();
        server.close();
        assertTrue(System.currentTimeMillis() - start < 1000L);
        // The JDK frees the port once the accept() that close() interrupted has returned.
        Thread.sleep(200L);
        // The same server object is opened again on the same port and must accept a new client.
        server.open();
        final IPhysicalChannel client = open(new TCPClientChannel("127.0.0.1", port));
        assertTrue(server.waitConnection(5000L));
        client.waitConnection();
        client.out().write(1);
        assertEquals(1, server.in().read());
    }
}
