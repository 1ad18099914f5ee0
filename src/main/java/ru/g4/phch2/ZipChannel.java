/*
 * Frames outgoing data into packets and gzip-compresses each one when that makes it smaller.
 * Writes collect in outBuf until flush sends one packet: a 255 marker byte, a four-byte signed
 * length, then the body. A positive length means a gzip body and a negative one means raw bytes of
 * that size. Reads refill inBuf one whole packet at a time by skipping to the marker, reading the
 * length and decoding the body, and then serve bytes from inBuf until it is empty.
 */
package ru.g4.phch2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ru.g4.phch2.error.EOpenFailedException;

/**
 * Канал-фильтр. Поддерживает сжатие
 */

public class ZipChannel extends FilterChannel {
	/**
	 * Входной буффер
	 */
	private ByteArrayInputStream inBuf = new ByteArrayInputStream(new byte[0]);
	/**
	 * Выходной буффер
	 */
	private ByteArrayOutputStream outBuf = new ByteArrayOutputStream();

	/**
	 * Флаг автосброса. Если выставлен *true*, то при каждом write(...) происходит отправка пакета
	 */
	private boolean autoFlush = false;

	/**
	 * Конструктор
	 * @param underlying лежащий в основе канал
	 */
	public ZipChannel(IPhysicalChannel underlying) {
		super(underlying);
	}

	@Override
	protected int available() throws IOException {
		return inBuf.available();
	}

	/**
	 * Пропуск байтов до маркера начала пакета (0xFF)
	 * @return *true* после нахождения маркера
	 * @throws IOException
	 */
	private boolean skipHead() throws IOException {
		// Discards bytes until one reads as 255, so any bytes before a packet start are dropped.
		int next = underlying.in().read();
		boolean skipped = (next & 0xFF) == 255;
		while (! skipped) {
			next = underlying.in().read();
			skipped = (next & 0xFF) == 255;
		}
		return skipped;
	}

	/**
	 * Чтение пакета
	 * @throws IOException
	 */
	private void readPacket() throws IOException {
		int length = new DataInputStream(underlying.in()).readInt();
		// Negating Integer.MIN_VALUE overflows back to a negative value, which readDirect rejects
		// with an IOException.
		inBuf = (length > 0) ? (readZipped(length)) : (readDirect(-length));
	}

	/**
	 * Прочитать из входного потока length байт
	 * @param length количество байт
	 * @return прочитанные байты, завернутые в ByteArrayInputStream
	 * @throws IOException
	 */
	private ByteArrayInputStream readDirect(int length) throws IOException {
		if (length < 0) {
			throw new IOException("Некорректная длина пакета: " + length);
		}
		byte[] chunk = new byte[8192];
		// Reads in chunks of at most 8192 bytes and starts the buffer no larger than that, so a
		// huge declared length does not allocate its full size up front; a stream that ends early
		// throws EOFException.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = underlying.in().read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			bout.write(chunk, 0, n);
			remaining -= n;
		}
		return new ByteArrayInputStream(bout.toByteArray());
	}

	/**
	 * Прочитать из входного потока сжатые данные
	 * @param length количество байт
	 * @return прочитанные байты, завернутые в ByteArrayInputStream
	 * @throws IOException
	 */
	private ByteArrayInputStream readZipped(int length) throws IOException {
		return new ByteArrayInputStream(decode(readDirect(length)));
	}

	@Override
	protected int read() throws IOException {
		// Loops rather than reading once because a packet may carry zero bytes, which leaves inBuf
		// still empty.
		while (inBuf.available() <= 0) {
			skipHead();
			readPacket();
		}
		return inBuf.read();
	}

	@Override
	protected int read(byte[] buf, int off, int len) throws IOException {
		while (inBuf.available() <= 0) {
			skipHead();
			readPacket();
		}
		// Returns at most what is left of the current packet, so a single call never spans two
		// packets.
		return inBuf.read(buf, off, len);
	}

	@Override
	protected int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	protected long skip(long n) throws IOException {
		while (inBuf.available() <= 0) {
			skipHead();
			readPacket();
		}
		return inBuf.skip(n);
	}

	@Override
	protected void write(byte[] b, int off, int len) throws IOException {
		outBuf.write(b, off, len);
		// Without autoFlush each write only buffers; with it every write becomes its own packet.
		if (autoFlush) {
			flush();
		}
	}

	@Override
	protected void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	protected void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	protected synchronized void flush() throws IOException {
		byte[] data = outBuf.toByteArray();
		outBuf.reset();
		super.write(255);
		int length;
		// Keeps the gzip form only if it is strictly smaller; for example, 100 bytes that compress
		// to 130 are sent raw with length -100. An empty buffer still produces a packet, with
		// length 0, since gzip output is never empty.
		byte[] zipped = encode(data);
		if (zipped.length < data.length) {
			length = zipped.length;
			data = zipped;
		} else {
			length = -data.length;
		}
		new DataOutputStream(underlying.out()).writeInt(length);
		underlying.out().write(data);
		super.flush();
	}

	/** Сжатие */
	private byte[] encode(byte[] data) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bout);
		out.write(data);
		out.flush();
		out.close();
		return bout.toByteArray();
	}

	/** Декомпрессия */
	private byte[] decode(ByteArrayInputStream bin) throws IOException {
		GZIPInputStream zip = new GZIPInputStream(bin);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte b[] = new byte[1024];
		for (int i = zip.read(b); i > 0; i = zip.read(b)) {
			bout.write(b, 0, i);
		}
		zip.close();
		return bout.toByteArray();
	}

	@Override
	public void reset() {
		// Drops both any unread input of the current packet and any buffered output not yet
		// flushed.
		inBuf = new ByteArrayInputStream(new byte[0]);
		outBuf.reset();
		super.reset();
	}

	@Override
	public void setWriteAutoflush(boolean autoflush) {
		autoFlush = autoflush;
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	@Override
	public void open() throws EOpenFailedException, IOException {
		super.open();
	}
}
