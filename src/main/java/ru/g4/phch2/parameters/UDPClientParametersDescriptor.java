/*
 * Value key built from local port, remote port and remote address, with equals and hashCode over
 * exactly these three fields, so descriptors with the same values find the same map entry or lock.
 * Unlike ChannelParameters, it compares by instanceof, so a subclass instance can equal a base
 * one.
 */
package ru.g4.phch2.parameters;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Ключ, под которым менеджер блокирует UDP-канал
 */
public class UDPClientParametersDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;
	private int localServerPort;
	private int remoteServerPort;
	private String remoteServerAddr;

	public UDPClientParametersDescriptor(int localServerPort, int remoteServerPort, String remoteServerAddr) {
		this.localServerPort = localServerPort;
		this.remoteServerPort = remoteServerPort;
		this.remoteServerAddr = remoteServerAddr;
	}

	@Override
	public int hashCode() {
		// Fields are appended in the same order as in equals, and both builders accept a null
		// address.
		return new HashCodeBuilder().append(localServerPort).append(remoteServerPort).append(remoteServerAddr)
				.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UDPClientParametersDescriptor) {
			UDPClientParametersDescriptor d = (UDPClientParametersDescriptor) obj;
			return new EqualsBuilder().append(localServerPort, d.localServerPort)
					.append(remoteServerPort, d.remoteServerPort).append(remoteServerAddr, d.remoteServerAddr)
					.isEquals();
		}
		return false;
	}
}
