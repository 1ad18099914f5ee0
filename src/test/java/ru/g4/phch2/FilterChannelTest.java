/*
 * Tests filter channels over a loopback TCP server and client, opened and connected before each
 * test and closed after it. The zip test checks framing both ways. Data sent through ZipChannel
 * arrives intact, and on the raw side each packet is a 0xFF byte, an int length and a body. A
 * positive length means GZIP-compressed bytes and a negative one means the body is stored as is.
 * The other test checks StatisticAspectedChannel's counters.
 */
package ru.g4.phch2;

import static org.junit.Assert.assertArrayEquals;
import static ru.g4.phch2.TestChannels.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class FilterChannelTest {

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	private IPhysicalChannel server;
	private IPhysicalChannel client;

	@Before
	public void connect() throws Exception {
		int port = TestChannels.freeTcpPort();
		server = new TCPServerChannel(port);
		client = new TCPClientChannel("127.0.0.1", port);
		server.open();
		client.open();
		server.waitConnection();
		client.waitConnection();
	}

	@After
	public void close() throws IOException {
		client.close();
		server.close();
	}


	@Test
	public void zipChannelsCarryPackets() throws Exception {
		byte[] big = new byte[2000];
		Arrays.fill(big, (byte) 'a');
		byte[] small = { 1, 2, 3 };
		IPhysicalChannel zipServer = new ZipChannel(server);
		IPhysicalChannel zipClient = new ZipChannel(client);

		// Two unframed bytes go ahead of the first packet, and the test expects the zip reader to
		// drop them, since the first 2000 bytes it yields equal big.
		client.out().write(new byte[] { 7, 8 });
		zipClient.out().write(big);
		zipClient.out().flush();
		zipClient.out().write(small);
		zipClient.out().flush();
		assertArrayEquals(big, read(zipServer, big.length));
		assertArrayEquals(small, read(zipServer, small.length));

		zipServer.out().write(big);
		zipServer.out().flush();
		DataInputStream raw = new DataInputStream(client.in());
		assertEquals(0xFF, raw.readUnsignedByte());
		int length = raw.readInt();
		// 2000 repeated bytes compress to fewer than 2000, so this packet is sent compressed; the
		// 3-byte one below is sent raw with length -3.
		assertTrue(length > 0 && length < big.length);
		byte[] zipped = read(client, length);
		assertArrayEquals(big, read(new GZIPInputStream(new ByteArrayInputStream(zipped)), big.length));

		zipServer.out().write(small);
		zipServer.out().flush();
		assertEquals(0xFF, raw.readUnsignedByte());
		assertEquals(-small.length, raw.readInt());
		assertArrayEquals(small, read(client, small.length));
	}


	@Test
	public void statisticChannelCountsBytes() throws Exception {
		IPhysicalChannel counted = new StatisticAspectedChannel(client);
		counted.out().write(new byte[] { 1, 2, 3, 4 });
		counted.out().write(5);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, read(server, 5));
		server.out().write(new byte[] { 6, 7, 8 });
		assertEquals(6, counted.in().read());
		assertArrayEquals(new byte[] { 7, 8 }, read(counted, 2));
		// 3 read means one read() plus a two-byte read; 5 written means a four-byte array plus one
		// write(int).
		assertTrue(counted.toString(), counted.toString().contains("прочитано 3 байт, записано 5 байт"));
	}
}
