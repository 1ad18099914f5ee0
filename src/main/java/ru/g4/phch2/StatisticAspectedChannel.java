/*
 * Counts bytes through a FilterChannel: single-byte and offset-form reads and writes add to two
 * counters, which toString reports with the channel ID. The array forms are counted because
 * FilterChannel routes them to the offset forms. A read counts only the bytes returned, so -1 adds
 * nothing. A write counts len after the write returns, so a write that throws is not counted.
 */
package ru.g4.phch2;

import java.io.IOException;

/**
 * Канал-фильтр, считающий прочитанные и записанные через него байты
 */
public class StatisticAspectedChannel extends FilterChannel {

	private volatile long bytesRead = 0L;
	private volatile long bytesWritten = 0L;

	public StatisticAspectedChannel(IPhysicalChannel underlying) {
		super(underlying);
	}

	@Override
	protected int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			bytesRead++;
		}
		return b;
	}

	@Override
	protected int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		if (count > 0) {
			bytesRead += count;
		}
		return count;
	}

	@Override
	protected void write(int b) throws IOException {
		super.write(b);
		bytesWritten++;
	}

	@Override
	protected void write(byte[] b, int off, int len) throws IOException {
		super.write(b, off, len);
		bytesWritten += len;
	}

	@Override
	public String toString() {
		return getParameters().getChannelID() + ": прочитано " + bytesRead + " байт, записано " + bytesWritten
				+ " байт";
	}
}
