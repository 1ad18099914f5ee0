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

	public static long getOwnerThreadId(ChannelContainer container) {
		return container.ownerThreadId;
	}

	public static void setOwnerThreadId(ChannelContainer container, long ownerThreadId) {
		container.ownerThreadId = ownerThreadId;
	}
}
