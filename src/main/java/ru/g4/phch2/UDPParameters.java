/*
 * Holds the local port and the remote host and port of a UDP client channel, and builds its
 * identity from exactly these three values. getChannelID, equals and hashCode all combine the
 * remote address, the remote port and the local port, so two instances with the same three values
 * act as the same map key. The parameter descriptor is built once in the constructor from the same
 * values, and checkConstrains validates them before use.
 */
package ru.g4.phch2;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import ru.g4.phch2.parameters.UDPClientParametersDescriptor;

public class UDPParameters extends BaseUDPParameters implements Cloneable {

	private static final long serialVersionUID = 2095228586437170116L;
	/**
	 * Built once in the constructor from the three values; getParameterDescriptor returns this
	 * same instance.
	 */
	private UDPClientParametersDescriptor udpDescriptor = null;
	private String remoteServerAddr;
	private int remoteServerPort;

	public UDPParameters(int localServerPort, String remoteServerAddr, int remoteServerPort) {
		super(localServerPort);
		this.remoteServerAddr = remoteServerAddr;
		this.remoteServerPort = remoteServerPort;
		udpDescriptor = new UDPClientParametersDescriptor(localServerPort, remoteServerPort, remoteServerAddr);
	}

	@Override
	public String getChannelID() {
		// Remote host "srv", remote port 5000 and local port 6000 give "udp_srv_5000_6000".
		return "udp_"+getRemoteServerAddr()+"_"+getRemoteServerPort()+"_"+getLocalServerPort();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public void checkConstrains() throws Throwable {
		// Checks run in this order and the first failure throws: a null or empty host, then a
		// remote port below 1, then a local port below 1.
		if (getRemoteServerAddr() == null || "".equals(getRemoteServerAddr())) {
			throw new IllegalArgumentException("Не задан hostName удалённого сервера");
		} else if (getRemoteServerPort() < 1) {
			throw new IllegalArgumentException("Не задан порт удалённого сервера");
		} else if (getLocalServerPort() < 1) {
			throw new IllegalArgumentException("Не задан локальный порт");
		}
	}

	/**
	 * @return the remoteServerAddr
	 */
	public String getRemoteServerAddr() {
		return remoteServerAddr;
	}

	/**
	 * @return the remoteServerPort
	 */
	public int getRemoteServerPort() {
		return remoteServerPort;
	}

	@Override
	public int hashCode() {
		// Hashes the same three values that equals compares, so equal instances get equal hash
		// codes.
		return new HashCodeBuilder().append(getRemoteServerAddr()).append(getRemoteServerPort())
				.append(getLocalServerPort()).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof UDPParameters) {
			UDPParameters udpp = (UDPParameters) obj;
			return new EqualsBuilder().append(getRemoteServerAddr(), udpp.getRemoteServerAddr())
					.append(getRemoteServerPort(), udpp.getRemoteServerPort())
					.append(getLocalServerPort(), udpp.getLocalServerPort()).isEquals();
		}

		return false;
	}

	@Override
	public UDPClientParametersDescriptor getParameterDescriptor() {
		return udpDescriptor;
	}

}
