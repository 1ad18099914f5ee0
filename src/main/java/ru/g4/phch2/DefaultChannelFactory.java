/*
 * Builds a new channel by testing the runtime class of the parameters against four types in a
 * fixed order and passing the cast object to the matching constructor. Unknown types yield null,
 * which the IChannelFactory contract reads as "not mine".
 */
package ru.g4.phch2;

import java.io.IOException;

import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.factory.IChannelFactory;
import ru.g4.phch2.parameters.TCPClientParameters;
import ru.g4.phch2.parameters.TCPServerParameters;

/**
 * Фабрика каналов по-умолчанию: TCP клиент и сервер, UDP клиент и UDP-канал без заданного адресата
 */
public class DefaultChannelFactory implements IChannelFactory {

	public IPhysicalChannel createChannel(ChannelParameters parameters) throws IOException {
		if (parameters instanceof TCPClientParameters) {
			return new TCPClientChannel((TCPClientParameters) parameters);
		} else if (parameters instanceof TCPServerParameters) {
			return new TCPServerChannel((TCPServerParameters) parameters);
		} else if (parameters instanceof UDPParameters) {
			return new UDPClientChannel((UDPParameters) parameters);
		} else if (parameters instanceof BaseUDPParameters) {
			return new UDPDinamicChannel((BaseUDPParameters) parameters);
		}
		return null;
	}
}
