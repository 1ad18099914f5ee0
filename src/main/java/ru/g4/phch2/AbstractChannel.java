/*
 * Gives every channel one InputStream and one OutputStream, both created with the object, so in()
 * and out() return the same instances each time. Their read, skip, available, write and flush
 * calls are passed to the protected abstract methods below, so a subclass writes plain methods and
 * callers get standard streams. The parameters are fixed at construction. reset() here only puts
 * the channel ID into the log4j MDC of the calling thread, and subclasses such as
 * PersistentChannel build on that.
 */
package ru.g4.phch2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

import ru.g4.phch2.factory.ChannelParameters;

/**
 * Базовый класс каналов: потоки in()/out() передают каждый вызов методам канала
 */
public abstract class AbstractChannel implements IPhysicalChannel {

    protected final Logger log = Logger.getLogger(getClass());

    private final ChannelParameters parameters;

    /**
     * read(byte[]) is passed on as well instead of using the InputStream default, so a subclass
     * override of the array form is what callers reach; close() is not overridden and does nothing
     * to the channel.
     */
    private final InputStream inputStream = new InputStream() {

        @Override
        public int available() throws IOException {
            return AbstractChannel.this.available();
        }

        @Override
        public int read() throws IOException {
            return AbstractChannel.this.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return AbstractChannel.this.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return AbstractChannel.this.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return AbstractChannel.this.skip(n);
        }
    };

    /**
     * The array write form is forwarded too, and close() is left as the OutputStream default,
     * which does nothing, so closing out() leaves the channel open.
     */
    private final OutputStream outputStream = new OutputStream() {

        @Override
        public void write(int b) throws IOException {
            AbstractChannel.this.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            AbstractChannel.this.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            AbstractChannel.this.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            AbstractChannel.this.flush();
        }
    };

    protected AbstractChannel(ChannelParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Кладёт ID канала в MDC log4j для текущего потока
     */
    protected void initLoggerParameters() {
        // MDC is kept per thread, so each thread that works for this channel, such as a connector
        // thread, must call this itself before its log lines carry the ID.
        MDC.put("channelID", parameters.getChannelID());
    }

    public ChannelParameters getParameters() {
        return parameters;
    }

    public InputStream in() {
        return inputStream;
    }

    public OutputStream out() {
        return outputStream;
    }

    public void reset() {
        initLoggerParameters();
    }

    protected abstract int available() throws IOException;

    protected abstract int read() throws IOException;

    protected abstract int read(byte[] b) throws IOException;

    protected abstract int read(byte[] b, int off, int len) throws IOException;

    protected abstract long skip(long n) throws IOException;

    protected abstract void write(int b) throws IOException;

    protected abstract void write(byte[] b) throws IOException;

    protected abstract void write(byte[] b, int off, int len) throws IOException;

    protected abstract void flush() throws IOException;
}
