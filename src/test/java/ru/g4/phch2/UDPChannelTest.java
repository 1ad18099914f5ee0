/*
 * Exercises the UDP channels over loopback: two client channels swapping bytes, a client channel
 * binding a port listed in a system property, a dynamic channel that adopts the first sender as
 * its peer, concurrent write and flush, reader-thread shutdown, and parameter validation. Each
 * test takes free ports from TestChannels.freeUdpPorts and closes every socket and channel in
 * finally, so ports are not left bound for later tests.
 */
package ru.g4.phch2;

import static org.junit.Assert.assertArrayEquals;
import static ru.g4.phch2.TestChannels.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.error.ETimeOutException;

public class UDPChannelTest {

	/**
	 * Any test stuck in a blocking read or receive fails after 20 seconds instead of hanging the
	 * run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/**
	 * Each int is narrowed to a byte, so 99 stays 99 but 300 would become 44, and the whole array
	 * goes out as one datagram to that loopback port.
	 */
	private static void send(DatagramSocket socket, int port, int... bytes) throws IOException {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		socket.send(new DatagramPacket(data, data.length, LOOPBACK, port));
	}


	@Test
	public void clientChannelsExchangeBytes() throws Exception {
		int[] ports = TestChannels.freeUdpPorts(2);
		// a and b mirror each other: a binds ports[0] and sends to ports[1], b the reverse.
		UDPClientChannel a = new UDPClientChannel(new UDPParameters(ports[0], "127.0.0.1", ports[1]));
		UDPClientChannel b = new UDPClientChannel(new UDPParameters(ports[1], "127.0.0.1", ports[0]));
		DatagramSocket third = new DatagramSocket();
		a.open();
		b.open();
		try {
			a.setReadTimeout(2000L);
			// The short timeout on b lets the read before flush fail quickly with
			// ETimeOutException, which shows that write alone only buffers.
			b.setReadTimeout(300L);
			a.out().write(new byte[] { 1, 2 });
			try {
				b.in().read();
				fail("байты ушли до flush()");
			} catch (ETimeOutException expected) {
			}
			a.out().flush();
			// The timeout is raised again before the read that must succeed.
			b.setReadTimeout(2000L);
			assertArrayEquals(new byte[] { 1, 2 }, read(b, 2));

			// With autoflush on, the single write(3) is sent without calling flush.
			b.setWriteAutoflush(true);
			b.out().write(3);
			assertEquals(3, a.in().read());

			// A datagram from an address b was not configured with reaches b's port first; the
			// read below must still return 5, so b has to drop it.
			send(third, ports[1], 99);
			a.out().write(5);
			a.out().flush();
			assertEquals(5, b.in().read());
		} finally {
			third.close();
			a.close();
			b.close();
		}
	}

	@Test
	public void clientChannelBindsListedPort() throws Exception {
		int port = TestChannels.freeUdpPorts(1)[0];
		// The first list entry "x" is not a port number, so the channel must pass over it and bind
		// the listed port.
		System.setProperty("ru.g4.phch2.UDPClientChannel.available_ports", "x, " + port);
		UDPClientChannel channel;
		try {
			channel = new UDPClientChannel(new UDPClientParameters("127.0.0.1", 1));
		} finally {
			// Cleared right after construction, so the list must already be read by then; clearing
			// also keeps it from affecting other tests.
			System.clearProperty("ru.g4.phch2.UDPClientChannel.available_ports");
		}
		channel.open();
		try {
			assertEquals(port, channel.localServerSocket.getLocalPort());
		} finally {
			channel.close();
		}
	}

	@Test
	public void dinamicChannelLearnsPeer() throws Exception {
		int[] ports = TestChannels.freeUdpPorts(1);
		// Only a local port is given, so no peer is known until a datagram arrives.
		UDPDinamicChannel channel = new UDPDinamicChannel(new BaseUDPParameters(ports[0]));
		DatagramSocket peer = new DatagramSocket(0, LOOPBACK);
		DatagramSocket other = new DatagramSocket(0, LOOPBACK);
		peer.setSoTimeout(2000);
		channel.open();
		try {
			try {
				// Without a learned peer, flush has nowhere to send and throws
				// EChannelDisconnectedException.
				channel.out().flush();
				fail("flush() без адресата");
			} catch (EChannelDisconnectedException expected) {
			}
			assertFalse(channel.waitConnection(200L));
			send(peer, ports[0], 1, 2, 3);
			// The first datagram both sets the peer and delivers its payload 1, 2, 3 to the input
			// stream.
			assertTrue(channel.waitConnection(2000L));
			assertArrayEquals(new byte[] { 1, 2, 3 }, read(channel, 3));

			// The reply must reach the peer's socket: two bytes, the second being 5.
			channel.out().write(new byte[] { 4, 5 });
			channel.out().flush();
			DatagramPacket reply = new DatagramPacket(new byte[16], 16);
			peer.receive(reply);
			assertEquals(2, reply.getLength());
			assertEquals(5, reply.getData()[1]);

			// Once the peer is known, 66 from another socket is dropped and the read returns the
			// peer's 7.
			send(other, ports[0], 66);
			send(peer, ports[0], 7);
			assertEquals(7, channel.in().read());
		} finally {
			peer.close();
			other.close();
			channel.close();
		}
		// After close, waitConnection throws EChannelClosedException instead of blocking.
		try {
			channel.waitConnection();
			fail();
		} catch (EChannelClosedException expected) {
		}
	}

	@Test
	public void bytesWrittenDuringConcurrentFlushesAreSent() throws Exception {
		final DatagramSocket receiver = new DatagramSocket(0, LOOPBACK);
		receiver.setSoTimeout(2000);
		final UDPClientChannel channel = new UDPClientChannel(
				new UDPParameters(TestChannels.freeUdpPorts(1)[0], "127.0.0.1", receiver.getLocalPort()));
		final int count = 100000;
		// One-element array so the anonymous thread can update the count; it is read only after
		// join.
		final int[] received = new int[1];
		Thread reader = new Thread() {
			public void run() {
				DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
				try {
					// Runs until 100000 bytes are counted; a 2-second receive timeout ends it
					// through the swallowed IOException, leaving the count short.
					while (received[0] < count) {
						receiver.receive(packet);
						received[0] += packet.getLength();
					}
				} catch (IOException e) {
				}
			}
		};
		reader.start();
		channel.open();
		try {
			Thread writer = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < count; i++) {
							channel.out().write(1);
						}
					} catch (IOException e) {
					}
				}
			};
			writer.start();
			while (writer.isAlive()) {
				channel.out().flush();
				// Pauses 100000 ns, that is 0.1 ms, between flushes so they interleave with the
				// writer's bytes.
				Thread.sleep(0L, 100000);
			}
			// Sends whatever the writer added after the loop's last flush.
			channel.out().flush();
			reader.join(5000L);
			assertEquals(count, received[0]);
		} finally {
			channel.close();
			receiver.close();
		}
	}

	@Test
	public void dinamicChannelSkipsManyForeignDatagrams() throws Exception {
		final int port = TestChannels.freeUdpPorts(1)[0];
		final UDPDinamicChannel channel = new UDPDinamicChannel(new BaseUDPParameters(port));
		DatagramSocket peer = new DatagramSocket(0, LOOPBACK);
		DatagramSocket other = new DatagramSocket(0, LOOPBACK);
		channel.open();
		final Object[] result = new Object[1];
		try {
			// A 5-second timeout keeps the reader from giving up while 20000 foreign datagrams are
			// sent.
			channel.setReadTimeout(5000L);
			send(peer, port, 1);
			assertTrue(channel.waitConnection(2000L));
			assertEquals(1, channel.in().read());
			// Небольшой стек: рекурсия на каждый чужой пакет переполнила бы его
			Thread reader = new Thread(null, new Runnable() {
				public void run() {
					try {
						// Stores either the byte read or the thrown Throwable, so a
						// StackOverflowError shows up as a failed assertion.
						result[0] = channel.in().read();
					} catch (Throwable e) {
						result[0] = e;
					}
				}
			}, "reader", 128 * 1024);
			reader.start();
			for (int i = 0; i < 20000; i++) {
				send(other, port, 66);
				// One 1 ms pause per 20 sends, 1000 pauses in all, paces the flood.
				if (i % 20 == 0) {
					Thread.sleep(1L);
				}
			}
			send(peer, port, 7);
			reader.join(10000L);
			assertEquals(7, result[0]);
		} finally {
			peer.close();
			other.close();
			channel.close();
		}
	}

	@Test
	public void readerThreadEndsWhenChannelClosedWithoutPeer() throws Exception {
		// Opened and closed before any peer sends; the loop then polls every 50 ms for up to 3
		// seconds.
		UDPDinamicChannel channel = new UDPDinamicChannel(new BaseUDPParameters(TestChannels.freeUdpPorts(1)[0]));
		channel.open();
		channel.close();
		long end = System.currentTimeMillis() + 3000L;
		while (readerThreadAlive()) {
			assertTrue("поток чтения не завершился после close()", System.currentTimeMillis() < end);
			Thread.sleep(50L);
		}
	}

	private static boolean readerThreadAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matches by class-name suffix, so such a thread from any channel in this JVM counts.
			if (thread.getClass().getName().endsWith("ReadFirstPacketThread")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void parametersConstraints() throws Throwable {
		new UDPParameters(1, "h", 2).checkConstrains();
		new UDPClientParameters("h", 2).checkConstrains();
		// Refused in turn: empty host, zero remote port, zero local port, null host, zero port for
		// client parameters.
		Object[] refused = { new UDPParameters(1, "", 2), new UDPParameters(1, "h", 0),
				new UDPParameters(0, "h", 2), new UDPClientParameters(null, 2), new UDPClientParameters("h", 0) };
		// The cast inside the loop needs UDPClientParameters to be a UDPParameters; otherwise a
		// ClassCastException fails the test.
		for (Object parameters : refused) {
			try {
				((UDPParameters) parameters).checkConstrains();
				fail("приняты " + parameters);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
