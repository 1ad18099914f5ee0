package ru.g4.phch2.factory;

import java.io.IOException;

import ru.g4.phch2.IPhysicalChannel;
import ru.g4.phch2.error.CaptureChannelTimeoutException;

/**
 * Менеджер каналов: создаёт каналы по параметрам и отдаёт каждый одному потоку за раз
 */
public interface IChannelManager {

	IPhysicalChannel captureChannel(ChannelParameters parameters) throws IOException, InterruptedException;

	IPhysicalChannel captureChannel(ChannelParameters parameters, long timeout) throws IOException,
			InterruptedException, CaptureChannelTimeoutException;

	IPhysicalChannel tryToCaptureChannel(ChannelParameters parameters) throws IOException, EChannelAccessException;

	void releaseChannel(IPhysicalChannel channel);
}
