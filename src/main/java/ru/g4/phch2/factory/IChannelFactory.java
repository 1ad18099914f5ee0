package ru.g4.phch2.factory;

import java.io.IOException;

import ru.g4.phch2.IPhysicalChannel;

public interface IChannelFactory {

	/**
	 * @return канал или null, если фабрика не знает таких параметров
	 */
	IPhysicalChannel createChannel(ChannelParameters parameters) throws IOException;
}
