/*
 * Parameters holding only a local port, with channel ID "udp_" plus that port, so port 5000 gives
 * "udp_5000".
 */
package ru.g4.phch2;

import ru.g4.phch2.factory.ChannelParameters;

/**
 * Параметры UDP-канала, у которого задан только локальный порт (UDPDinamicChannel)
 */
public class BaseUDPParameters extends ChannelParameters {

	private static final long serialVersionUID = 1L;
	private int localServerPort;

	public BaseUDPParameters(int localServerPort) {
		this.localServerPort = localServerPort;
	}

	@Override
	public String getChannelID() {
		return "udp_" + getLocalServerPort();
	}

	public int getLocalServerPort() {
		return localServerPort;
	}
}
