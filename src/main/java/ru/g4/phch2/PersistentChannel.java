/*
 * Keeps a connection up with a daemon connector thread started by open(). While the channel is
 * open, that thread calls tryConnect() whenever isConnected() is false. After a failure it calls
 * cleanConnection() and pauses RECONNECT_PAUSE, and otherwise it sleeps on lock until reset() or
 * close() wakes it. waitConnection callers wait on the same lock and are woken after each attempt.
 * The base isConnected() only mirrors isOpen(), so a subclass must override it for tryConnect()
 * ever to run. Read timeout and autoflush are only stored here.
 */
package ru.g4.phch2;

import java.io.IOException;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.factory.ChannelParameters;

/**
 * Канал, который сам поддерживает соединение: пока канал открыт, поток-соединитель
 * восстанавливает его после каждого разрыва.
 */
public abstract class PersistentChannel extends AbstractChannel {

    /**
     * Пауза перед новой попыткой соединения после неудачной, мс
     */
    private static final long RECONNECT_PAUSE = 1000L;

    /**
     * close() clears it; the connector loop and both waitConnection methods stop when it is false.
     */
    private volatile boolean opened = false;

    /**
     * The current connector thread; a thread that no longer matches leaves its loop, so close()
     * followed quickly by open() replaces the old thread instead of running two.
     */
    private volatile Thread connector = null;

    /**
     * Монитор ожидания соединения: его ждут waitConnection и поток-соединитель
     */
    private final Object lock = new Object();

    private volatile long readTimeout = 0L;

    private volatile boolean writeAutoflush = false;

    protected PersistentChannel(ChannelParameters params) {
        super(params);
    }

    /**
     * Установить соединение; бросает IOException, если это не удалось
     */
    protected abstract void tryConnect() throws IOException;

    /**
     * Освободить ресурсы разорванного соединения
     */
    protected abstract void cleanConnection();

    /**
     * synchronized so that concurrent open() calls start at most one connector; on an already open
     * channel it only puts the MDC ID on the caller's thread.
     */
    public synchronized void open() throws EOpenFailedException, IOException {
        initLoggerParameters();
        if (!opened) {
            opened = true;
            connector = new Thread(new Runnable() {

                @Override
                public void run() {
                    connect();
                }
            });
            // A daemon thread, so a channel left open does not keep the JVM alive.
            connector.setDaemon(true);
            connector.start();
        }
    }

    /**
     * Цикл потока-соединителя. Поток уходит, когда канал закрыт или открыт заново другим потоком.
     */
    private void connect() {
        initLoggerParameters();
        try {
            while (opened && (connector == Thread.currentThread())) {
                // 0 means "no retry pause"; it stays 0 when already connected or when tryConnect()
                // succeeded.
                long pause = 0L;
                if (!isConnected()) {
                    try {
                        tryConnect();
                    } catch (IOException e) {
                        log.warn("Не удалось установить соединение: " + e);
                        // Releases what the failed attempt left behind before the next try 1000 ms
                        // later.
                        cleanConnection();
                        pause = RECONNECT_PAUSE;
                    }
                }
                synchronized (lock) {
                    // Wakes waitConnection callers after every attempt, failed or not, so they
                    // re-check isConnected() and isOpen().
                    lock.notifyAll();
                    // Connected: sleeps until reset() or close(); after a failure: for the pause.
                    if (opened && ((pause > 0L) || isConnected())) {
                        lock.wait(pause);
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interruption ends the connector for good; nothing here restarts it while the channel
            // stays open.
            log.info("Поток соединения прерван");
        }
    }

    public void close() throws IOException {
        // The connector is not joined: wakeUp() makes it re-check the flag and leave on its own.
        opened = false;
        wakeUp();
    }

    @Override
    public void reset() {
        // Wakes the connector so it re-checks isConnected() at once instead of sleeping until
        // close().
        super.reset();
        wakeUp();
    }

    private void wakeUp() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public boolean isOpen() {
        return opened;
    }

    public boolean isConnected() {
        return isOpen();
    }

    /**
     * Throws EChannelClosedException when the channel is not open, including a channel never
     * opened.
     */
    public void waitConnection() throws EChannelClosedException, InterruptedException {
        synchronized (lock) {
            while (isOpen() && !isConnected()) {
                lock.wait();
            }
            if (!isOpen()) {
                throw new EChannelClosedException();
            }
        }
    }

    public boolean waitConnection(long timeout) throws EChannelClosedException, InterruptedException {
        // A fixed deadline, so wakeups do not extend the wait: with timeout 5000 and a wakeup at
        // 1200 ms, rest becomes 3800. With timeout 0 or less the loop is skipped and the current
        // state is returned.
        final long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            long rest = timeout;
            while (isOpen() && !isConnected() && (rest > 0L)) {
                lock.wait(rest);
                rest = end - System.currentTimeMillis();
            }
            if (!isOpen()) {
                throw new EChannelClosedException();
            }
            return isConnected();
        }
    }

    /**
     * Only stored; a subclass reads it through getReadTimeout().
     */
    public void setReadTimeout(long timeout) throws IOException {
        readTimeout = timeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setWriteAutoflush(boolean autoflush) {
        writeAutoflush = autoflush;
    }

    public boolean isWriteAutoflush() {
        return writeAutoflush;
    }
}
