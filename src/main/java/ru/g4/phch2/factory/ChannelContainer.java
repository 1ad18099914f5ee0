package ru.g4.phch2.factory;

import ru.g4.phch2.IPhysicalChannel;

/**
 * Канал менеджера и сведения о том, какой поток его занял
 */
public class ChannelContainer {

	final PhysicalChannelManager manager;

	IPhysicalChannel channel;

	/**
	 * Канал занят потоком ownerThreadId
	 */
	boolean usingChannel;

	private long ownerThreadId;

	public ChannelContainer(PhysicalChannelManager manager, IPhysicalChannel channel, boolean usingChannel) {
		this.manager = manager;
		this.channel = channel;
		this.usingChannel = usingChannel;
	}

	public long getOwnerThreadId() {
		return ownerThreadId;
	}

	public void setOwnerThreadId(long ownerThreadId) {
		this.ownerThreadId = ownerThreadId;
	}
}
