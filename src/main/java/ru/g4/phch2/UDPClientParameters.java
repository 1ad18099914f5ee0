/*
 * Holds settings for a UDP client channel: remote host and port, plus a local port where -1 means
 * none was chosen.
 */
package ru.g4.phch2;

public class UDPClientParameters extends UDPParameters{
	
	private static final long serialVersionUID=1L;

	/**
	 * Passes -1 as the local port; UDPClientChannel.open() then picks from its available-ports
	 * list or any free port.
	 */
	public UDPClientParameters(String remoteServerAddr, int remoteServerPort){
		this(-1, remoteServerAddr, remoteServerPort);
	}

	public UDPClientParameters(int localServerPort, String remoteServerAddr, int remoteServerPort){
		super(localServerPort, remoteServerAddr, remoteServerPort);
	}

	/**
	 * Rejects a null or empty host and a remote port below 1.
	 */
	public void checkConstrains() throws Throwable{
		if(getRemoteServerAddr()==null||"".equals(getRemoteServerAddr()))throw new IllegalArgumentException("Не задан hostName удалённого сервера");
		if(getRemoteServerPort()<1)throw new IllegalArgumentException("Не задан порт удалённого сервера");
	}

}
