package ru.g4.phch2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.factory.ChannelParameters;

/**
 * Физический канал: поток байтов в обе стороны поверх какого-либо транспорта
 */
public interface IPhysicalChannel {

    void open() throws EOpenFailedException, IOException;

    void close() throws IOException;

    boolean isOpen();

    boolean isConnected();

    /**
     * Ждать соединения; EChannelClosedException, если канал закрыт
     */
    void waitConnection() throws EChannelClosedException, InterruptedException;

    /**
     * Ждать соединения не дольше timeout мс
     * 
     * @return есть ли соединение
     */
    boolean waitConnection(long timeout) throws EChannelClosedException, InterruptedException;

    /**
     * Сбросить соединение; канал восстанавливает его сам
     */
    void reset();

    InputStream in();

    OutputStream out();

    void setReadTimeout(long timeout) throws IOException;

    long getReadTimeout();

    void setWriteAutoflush(boolean autoflush);

    boolean isWriteAutoflush();

    ChannelParameters getParameters();
}
