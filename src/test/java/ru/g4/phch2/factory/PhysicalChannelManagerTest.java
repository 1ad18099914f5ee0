/*
 * Tests the PhysicalChannelManager singleton: captured UDP channels come wrapped in
 * StatisticAspectedChannel and equal parameters yield the same instance. A channel held by one
 * thread is refused to another until released, unknown parameters fail without leaving their key
 * held, and concurrent captures keep every channel. otherThread plays the second owner and is shut
 * down after each test.
 */
package ru.g4.phch2.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import ru.g4.phch2.TestChannels;
import ru.g4.phch2.IPhysicalChannel;
import ru.g4.phch2.StatisticAspectedChannel;
import ru.g4.phch2.UDPParameters;
import ru.g4.phch2.error.CaptureChannelTimeoutException;
import ru.g4.phch2.error.EUnknownChannelError;

public class PhysicalChannelManagerTest {

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/**
	 * The singleton is shared by all tests in the JVM, so each test uses its own ports.
	 */
	private final IChannelManager manager = PhysicalChannelManager.getInstance();

	private final ExecutorService otherThread = Executors.newSingleThreadExecutor();

	@After
	public void stopOtherThread() {
		otherThread.shutdownNow();
	}

	/**
	 * Параметры, которых не знает ни одна фабрика
	 */
	public static class UnknownParameters extends ChannelParameters {
		private static final long serialVersionUID = 1L;

		/**
		 * No factory handles this class; the ID only gives the manager a key.
		 */
		@Override
		public String getChannelID() {
			return "unknown";
		}
	}

	@Test
	public void capturedUdpChannelsWork() throws Exception {
		int[] ports = TestChannels.freeUdpPorts(2);
		UDPParameters parameters = new UDPParameters(ports[0], "127.0.0.1", ports[1]);
		IPhysicalChannel a = manager.captureChannel(parameters);
		IPhysicalChannel b = manager.captureChannel(new UDPParameters(ports[1], "127.0.0.1", ports[0]));
		assertTrue(a instanceof StatisticAspectedChannel);
		// Capturing again from the same thread with new but equal parameters returns the same
		// object.
		assertSame(a, manager.captureChannel(new UDPParameters(ports[0], "127.0.0.1", ports[1])));
		a.setWriteAutoflush(true);
		b.setReadTimeout(2000L);
		a.open();
		b.open();
		try {
			a.out().write(42);
			assertEquals(42, b.in().read());
		} finally {
			a.close();
			b.close();
		}
	}

	@Test
	public void heldChannelIsRefusedToOtherThreadUntilReleased() throws Exception {
		// Remote port 1 is never contacted because the channel is not opened.
		final UDPParameters parameters = new UDPParameters(TestChannels.freeUdpPorts(1)[0], "127.0.0.1", 1);
		IPhysicalChannel channel = manager.captureChannel(parameters);
		otherThread.submit(new Callable<Void>() {
			public Void call() throws Exception {
				try {
					// tryToCaptureChannel refuses at once with EChannelAccessException, while
					// captureChannel waits 200 ms and throws CaptureChannelTimeoutException.
					manager.tryToCaptureChannel(parameters);
					fail("занятый канал отдан другому потоку");
				} catch (EChannelAccessException expected) {
				}
				try {
					manager.captureChannel(parameters, 200L);
					fail("занятый канал отдан другому потоку");
				} catch (CaptureChannelTimeoutException expected) {
				}
				return null;
			}
		}).get();
		// After release, the other thread gets the same instance within 2 seconds.
		manager.releaseChannel(channel);
		assertSame(channel, otherThread.submit(new Callable<IPhysicalChannel>() {
			public IPhysicalChannel call() throws Exception {
				return manager.captureChannel(parameters, 2000L);
			}
		}).get());
	}

	@Test
	public void unknownParametersFailAndFreeTheirKey() throws Exception {
		final ChannelParameters parameters = new UnknownParameters();
		try {
			manager.tryToCaptureChannel(parameters);
			fail();
		} catch (EUnknownChannelError expected) {
		}
		try {
			manager.captureChannel(parameters);
			fail();
		} catch (EUnknownChannelError expected) {
		}
		// Another thread also gets EUnknownChannelError rather than an access or timeout error, so
		// the failed attempts left the key free.
		otherThread.submit(new Callable<Void>() {
			public Void call() throws Exception {
				try {
					manager.captureChannel(parameters, 1000L);
					fail();
				} catch (EUnknownChannelError expected) {
				}
				return null;
			}
		}).get();
	}

	@Test
	public void channelsCreatedConcurrentlyAreAllKept() throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<Void>> results = new ArrayList<Future<Void>>();
		for (int t = 0; t < 4; t++) {
			// Starts are 1, 20001, 40001 and 60001, and each thread uses 16000 ports, so the
			// ranges never overlap.
			final int first = t * 20000 + 1;
			results.add(threads.submit(new Callable<Void>() {
				public Void call() throws Exception {
					IPhysicalChannel[] channels = new IPhysicalChannel[16000];
					for (int i = 0; i < channels.length; i++) {
						channels[i] = manager.captureChannel(new UDPParameters(first + i, "127.0.0.3", 1));
						// Capturing an earlier entry again, index i/2 (for example 3 when i is 7),
						// must return the same object, so entries stay intact while other threads
						// add theirs.
						assertSame(channels[i / 2], manager.captureChannel(new UDPParameters(first + i / 2, "127.0.0.3", 1)));
					}
					return null;
				}
			}));
		}
		try {
			for (Future<Void> result : results) {
				// get rethrows a failed assertion from a worker as ExecutionException.
				result.get();
			}
		} finally {
			threads.shutdownNow();
		}
	}
}
