/*
 * Decorator that passes both data and control to another channel. Byte I/O goes through
 * underlying.in() and out(), and open, close, reset, connection waits, timeouts, autoflush and
 * parameters are delegated directly. Subclasses override only the I/O methods they change. reset()
 * goes straight to the underlying channel and skips AbstractChannel.reset().
 */
package ru.g4.phch2;

import java.io.IOException;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.factory.ChannelParameters;

/**
 * Канал-фильтр: чтение и запись идут в лежащий в основе канал, управление каналом тоже
 */
public class FilterChannel extends AbstractChannel {

	/**
	 * Лежащий в основе канал
	 */
	protected final IPhysicalChannel underlying;

	public FilterChannel(IPhysicalChannel underlying) {
		// super receives the underlying channel's parameters, so initLoggerParameters puts the
		// same channel ID into the MDC, and getParameters() below also reads them from the
		// underlying channel.
		super(underlying.getParameters());
		this.underlying = underlying;
	}

	@Override
	protected int available() throws IOException {
		return underlying.in().available();
	}

	@Override
	protected int read() throws IOException {
		return underlying.in().read();
	}

	@Override
	protected int read(byte[] b) throws IOException {
		// Routing the array form through the three-argument read, and likewise for write, means a
		// subclass that overrides only the offset forms still sees every array call.
		return read(b, 0, b.length);
	}

	@Override
	protected int read(byte[] b, int off, int len) throws IOException {
		return underlying.in().read(b, off, len);
	}

	@Override
	protected long skip(long n) throws IOException {
		return underlying.in().skip(n);
	}

	@Override
	protected void write(int b) throws IOException {
		underlying.out().write(b);
	}

	@Override
	protected void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	protected void write(byte[] b, int off, int len) throws IOException {
		underlying.out().write(b, off, len);
	}

	@Override
	protected void flush() throws IOException {
		underlying.out().flush();
	}

	public void open() throws EOpenFailedException, IOException {
		underlying.open();
	}

	public void close() throws IOException {
		underlying.close();
	}

	@Override
	public void reset() {
		underlying.reset();
	}

	public boolean isOpen() {
		return underlying.isOpen();
	}

	public boolean isConnected() {
		return underlying.isConnected();
	}

	public void waitConnection() throws EChannelClosedException, InterruptedException {
		underlying.waitConnection();
	}

	public boolean waitConnection(long timeout) throws EChannelClosedException, InterruptedException {
		return underlying.waitConnection(timeout);
	}

	public void setReadTimeout(long timeout) throws IOException {
		underlying.setReadTimeout(timeout);
	}

	public long getReadTimeout() {
		return underlying.getReadTimeout();
	}

	public void setWriteAutoflush(boolean autoflush) {
		underlying.setWriteAutoflush(autoflush);
	}

	public boolean isWriteAutoflush() {
		return underlying.isWriteAutoflush();
	}

	@Override
	public ChannelParameters getParameters() {
		return underlying.getParameters();
	}
}
