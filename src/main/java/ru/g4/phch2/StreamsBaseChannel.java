/*
 * Wraps a pair of Java input and output streams as the transport of a persistent channel:
 * subclasses install the streams when they connect, and the protected read, skip, available, write
 * and flush methods check that the channel is open and that the needed stream is set before using
 * it. An I/O failure inside read, skip, write or flush calls reset, which closes and drops both
 * streams through cleanConnection before the parent reset runs. A failed write or flush raises a
 * flag so that the next read throws a reset exception instead of reading. Read timeouts become
 * ETimeOutException and do not reset the connection.
 */
package ru.g4.phch2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.error.EChannelResetException;
import ru.g4.phch2.error.ETimeOutException;
import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.utils.log.LoggingUtils;

/**
 * Базовый класс для каналов основанных на Java InputStream/OutputStream
 * 
 */
public abstract class StreamsBaseChannel extends PersistentChannel {

    /**
     * Both stream fields are volatile so a stream installed or cleared on one thread is seen at
     * once by readers and writers on other threads.
     */
    private volatile InputStream inputStream  = null;

    private volatile OutputStream outputStream = null;

    protected void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    protected InputStream getInputStream() {
        return inputStream;
    }

    protected void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    protected OutputStream getOutputStream() {
        return outputStream;
    }

    protected StreamsBaseChannel(ChannelParameters params) {
        super(params);
    }

    @Override
    protected void cleanConnection() {
        // Each stream is closed with failures only logged, then set to null anyway, so isConnected
        // turns false even if close threw.
        initLoggerParameters();
        if (getInputStream() != null) {
            try {
                getInputStream().close();
            } catch (IOException e) {
                log.warn("Не удалось закрыть inputStream:\n" + LoggingUtils.dumpThrowable(e));
            }
            setInputStream(null);
        }
        if (getOutputStream() != null) {
            try {
                getOutputStream().close();
            } catch (IOException e) {
                log.warn("Не удалось закрыть outputStream:\n" + LoggingUtils.dumpThrowable(e));
            }
            setOutputStream(null);
        }
    }

    /**
     * A closed channel wins over a missing stream: closed gives EChannelClosedException, open but
     * with no stream (not yet connected or just reset) gives EChannelDisconnectedException.
     */
    private void checkChannelState(final Object stream) throws IOException {
        if (!isOpen()) {
            throw new EChannelClosedException();
        }
        if (stream == null) {
            throw new EChannelDisconnectedException();
        }
    }

    @Override
    public boolean isConnected() {
        return super.isConnected() && (getInputStream() != null) && (getOutputStream() != null);
    }

    protected int available() throws IOException {
        final InputStream in = getInputStream();
        // The stream is copied into a local first so a concurrent reset that nulls the field
        // cannot make the check and the call see different values.
        checkChannelState(in);
        return in.available();
    }

    protected int read(byte[] b, int off, int len) throws IOException {
        // The flag is consumed once: the first read after a failed write or flush throws and
        // clears it, and later reads go through the usual checks.
        if (lastWriteError) {
            lastWriteError = false;
            throw new EChannelResetException();
        }
        final InputStream in = getInputStream();
        checkChannelState(in);
        try {
            final int count = in.read(b, off, len);
            if (count < 0) {
                // Thrown inside the try, so the IOException handler below also resets the channel
                // on end of stream.
                throw new EOFException();
            }
            return count;
        } catch (InterruptedIOException e) {
            throw new ETimeOutException(e.getMessage());
        } catch (IOException ex) {
            reset();
            throw ex;
        }
    }

    protected int read() throws IOException {
        final byte[] b = new byte[1];
        read(b, 0, 1);
        // End of stream is thrown as EOFException, so this never returns -1; the mask maps the
        // signed byte to 0..255, e.g. byte -1 becomes 255.
        return b[0] & 0xFF;
    }

    protected int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    protected long skip(long n) throws IOException {
        final InputStream in = getInputStream();
        checkChannelState(in);
        try {
            return in.skip(n);
        } catch (IOException e) {
            reset();
            throw e;
        }
    }

    protected void write(byte[] b, int off, int len) throws IOException {
        final OutputStream out = getOutputStream();
        checkChannelState(out);
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            reset();
            // Set after reset so the reader side learns that the connection was dropped by this
            // write.
            lastWriteError = true;
            throw e;
        }
        // With autoflush on, every write is followed by flush, which repeats the state check and
        // the same failure handling.
        if (isWriteAutoflush()) {
            flush();
        }

    }

    protected void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Признак ошибки записи: следующее чтение сообщит о сбросе канала
     */
    private volatile boolean lastWriteError = false;

    protected void write(int b) throws IOException {
        write(new byte[] {
                (byte) b },
                0,
                1);
    }

    protected void flush() throws IOException {
        final OutputStream out = getOutputStream();
        checkChannelState(out);
        try {
            out.flush();
        } catch (IOException e) {
            reset();
            lastWriteError = true;
            throw e;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        initLoggerParameters();
        // The read timeout is set back to 0 and autoflush turned off before the streams are
        // dropped and the parent closes.
        setReadTimeout(0L);
        setWriteAutoflush(false);
        cleanConnection();
        super.close();
    }

    @Override
    public void reset() {
        initLoggerParameters();
        cleanConnection();
        super.reset();
    }



}
