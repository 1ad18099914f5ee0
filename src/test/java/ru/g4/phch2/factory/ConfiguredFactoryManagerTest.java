/*
 * Checks that PhysicalChannelManager takes its factory class name from the
 * ru.g4.phch2.channel.factory system property. A nonexistent class must make getInstance throw
 * InitManagerError, and a later getInstance with RecordingFactory named must succeed, so the
 * failed attempt may not leave a manager behind. The test ends by checking that captureChannel
 * hands the factory the very parameters object it received.
 */
package ru.g4.phch2.factory;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import ru.g4.phch2.BaseUDPParameters;
import ru.g4.phch2.DefaultChannelFactory;
import ru.g4.phch2.TestChannels;
import ru.g4.phch2.IPhysicalChannel;
import ru.g4.phch2.error.InitManagerError;

/**
 * Фабрики из системных свойств. Менеджер создаётся один раз на JVM, поэтому этот класс идёт в
 * своей JVM (reuseForks=false).
 */
public class ConfiguredFactoryManagerTest {

	/**
	 * Public static so the manager can load it by its binary name; it remembers the last
	 * parameters in a static field and then delegates to DefaultChannelFactory.
	 */
	public static class RecordingFactory extends DefaultChannelFactory {
		static ChannelParameters created;

		@Override
		public IPhysicalChannel createChannel(ChannelParameters parameters) throws IOException {
			created = parameters;
			return super.createChannel(parameters);
		}
	}

	@Test(timeout = 20000)
	public void factoriesComeFromSystemProperties() throws Exception {
		System.setProperty("ru.g4.phch2.channel.factory", "ru.g4.phch2.NoSuchFactory");
		try {
			PhysicalChannelManager.getInstance();
			fail("менеджер создан с несуществующей фабрикой");
		} catch (InitManagerError expected) {
		}
		System.setProperty("ru.g4.phch2.channel.factory", RecordingFactory.class.getName());
		ChannelParameters parameters = new BaseUDPParameters(TestChannels.freeUdpPorts(1)[0]);
		PhysicalChannelManager.getInstance().captureChannel(parameters);
		assertSame(parameters, RecordingFactory.created);
	}
}
