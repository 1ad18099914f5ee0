/*
 * Test helpers: free ports found by binding to port 0 and reading the port the OS picked, and
 * exact-length reads that block until count bytes arrive or fail with EOFException.
 */
package ru.g4.phch2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;

/**
 * Общее для тестов: свободные порты на 127.0.0.1 и чтение заданного числа байт
 */
public final class TestChannels {

    private TestChannels() {
    }

    public static int freeTcpPort() throws IOException {
        final ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            // The socket is closed before the port is returned, so the port is only likely to be
            // free; another process can take it in between.
            socket.close();
        }
    }

    /**
     * @return count разных свободных UDP-портов
     */
    public static int[] freeUdpPorts(int count) throws IOException {
        // Every socket stays bound until all ports are picked, so the count ports are distinct;
        // closing each right away could let the OS hand the same port out again.
        final DatagramSocket[] sockets = new DatagramSocket[count];
        final int[] ports = new int[count];
        for (int i = 0; i < count; i++) {
            sockets[i] = new DatagramSocket(0);
            ports[i] = sockets[i].getLocalPort();
        }
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
        return ports;
    }

    public static byte[] read(IPhysicalChannel channel, int count) throws IOException {
        return read(channel.in(), count);
    }

    public static byte[] read(InputStream in, int count) throws IOException {
        final byte[] data = new byte[count];
        new DataInputStream(in).readFully(data);
        return data;
    }
}
