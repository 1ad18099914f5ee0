/*
 * Creates channels of the physical layer on demand and guards each one with a per-key lock.
 * getInstance builds a single manager lazily: factory classes come from system properties,
 * DefaultChannelFactory is the fallback, and the manager class itself is chosen by a property and
 * built by reflection. Each capture first takes a KeysMutex lock for the parameters' descriptor.
 * It then reuses the recorded container, or has createChannel ask the factories in order, wrap the
 * result and record it in both maps. releaseChannel clears the in-use flag and frees that lock, so
 * every successful capture needs a matching release.
 */
package ru.g4.phch2.factory;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ru.g4.phch2.DefaultChannelFactory;
import ru.g4.phch2.IPhysicalChannel;
import ru.g4.phch2.StatisticAspectedChannel;
import ru.g4.phch2.error.CaptureChannelTimeoutException;
import ru.g4.phch2.error.ECreateManagerException;
import ru.g4.phch2.error.EUnknownChannelError;
import ru.g4.phch2.error.InitManagerError;
import ru.g4.utils.sync.KeysMutex;

/**
 * Фабрика каналов физического уровня. Используется стандадртная фабрика по-умолчанию DefaultChannelFactory,
 * либо дополнительно задаваемые.<br>
 * Все новые фабрики задаются через системные свойства, имена которых начинаются с 'ru.g4.phch2.channel.factory',
 * например
 * 'ru.g4.phch2.channel.factory'
 * или 'ru.g4.phch2.channel.factory:1' и т.п.
 */
@SuppressWarnings("all")
public class PhysicalChannelManager implements IChannelManager {

	/**
	 * Set by createManager on success and returned by every later getInstance call; it stays null
	 * after a failed creation, so the next call tries again.
	 */
	private static PhysicalChannelManager manager = null;

	/**
	 * Per-key lock keyed by the parameters' descriptor, not by the ChannelParameters object that
	 * keys channelsToParameters.
	 */
	private KeysMutex<Object> mutex = new KeysMutex<Object>();

	private List<IChannelFactory> factoryList;

	/**
	 * Every system property whose name starts with this string names a factory class; see
	 * initChannelFactoryList.
	 */
	private static final String factoryClassesPropertyPrefix = "ru.g4.phch2.channel.factory";
	/**
	 * Список каналов
	 */
	private Map<ChannelParameters, ChannelContainer> channelsToParameters = Collections
			.synchronizedMap(new HashMap<ChannelParameters, ChannelContainer>());

	/**
	 * Keyed by the wrapper channel handed to callers, so releaseChannel finds the container only
	 * when it is given that same returned object.
	 */
	protected Map<IPhysicalChannel, ChannelContainer> channelContainerToChannels = Collections
			.synchronizedMap(new HashMap<IPhysicalChannel, ChannelContainer>());

	protected PhysicalChannelManager(List<IChannelFactory> factoryList) {
		this.factoryList = factoryList;
	}

	/**
	 * Попытаться захватить канал. Если канал не существует - создать его и захватить.
	 * Попытка захватить канал, занятый другим потоком, не удастся.
	 * @throws IOException
	 * @throws EChannelAccessException
	 */
	public IPhysicalChannel tryToCaptureChannel(ChannelParameters parameters) throws IOException,
			EChannelAccessException {
		// A non-blocking attempt on the descriptor lock; if it fails, the channel is reported as
		// busy.
		if (mutex.tryAcquire(parameters.getParameterDescriptor())) {
			try {
				ChannelContainer channelContainer = channelsToParameters.get(parameters);
				if (channelContainer == null) {
					return createChannel(parameters);
				} else {
					// An existing channel is handed out if it is not marked in use or if the
					// calling thread is its recorded owner.
					if ((!channelContainer.usingChannel)
							|| (Thread.currentThread().getId() == channelContainer.getOwnerThreadId())) {
						channelContainer.usingChannel = true;
						channelContainer.setOwnerThreadId(Thread.currentThread().getId());
						return channelContainer.channel;
					}
					throw new EChannelAccessException("Канал с параметрами " + parameters + " уже занят");
				}
			} catch (IOException e) {
				// Releases the descriptor lock before rethrowing, so a failed creation does not
				// leave the key locked.
				mutex.release(parameters.getParameterDescriptor());
				throw e;
			}
		}
		throw new EChannelAccessException("Канал с параметрами " + parameters + " уже занят");
	}

	public void releaseChannel(IPhysicalChannel channel) {
		ChannelContainer container = channelContainerToChannels.get(channel);
		if (container != null) {
			// Clears the in-use flag and releases the descriptor lock; a channel unknown to this
			// manager is ignored.
			container.usingChannel = false;
			mutex.release(channel.getParameters().getParameterDescriptor());
		}
	}

	private IPhysicalChannel createChannel(ChannelParameters parameters) throws IOException {
		IPhysicalChannel channel = null;
		// Factories are asked in list order and the first non-null channel wins, so an earlier
		// factory overrides later ones for parameters that both accept.
		for (IChannelFactory factory : factoryList) {
			channel = factory.createChannel(parameters);
			if (channel != null) {
				break;
			}
		}
		if (channel == null) {
			throw new EUnknownChannelError(
					"Попытка создания неизвестного канала. Параметры: " + parameters.toString());
		}

		// Callers receive the statistics wrapper, never the raw factory channel, and both maps
		// store the wrapper's container.
		StatisticAspectedChannel statisticChannel = new StatisticAspectedChannel(channel);

		ChannelContainer container = new ChannelContainer(this, statisticChannel, true);
		container.setOwnerThreadId(Thread.currentThread().getId());
		channelsToParameters.put(parameters, container);
		channelContainerToChannels.put(statisticChannel, container);
		return statisticChannel;
	}

	public IPhysicalChannel captureChannel(ChannelParameters parameters, long timeout) throws IOException,
			InterruptedException, CaptureChannelTimeoutException {
		// acquire returns false once the timeout passes without the lock, and that becomes a
		// CaptureChannelTimeoutException.
		if (mutex.acquire(parameters.getParameterDescriptor(), timeout)) {
			try {
				ChannelContainer channelContainer = channelsToParameters.get(parameters);
				if (channelContainer == null) {
					return createChannel(parameters);
				} else {
					channelContainer.usingChannel = true;
					channelContainer.setOwnerThreadId(Thread.currentThread().getId());
					return channelContainer.channel;
				}
			} catch (IOException e) {
				mutex.release(parameters.getParameterDescriptor());
				throw e;
			}
		} else {
			throw new CaptureChannelTimeoutException(
					"Вышел timeot ожидания освобождения канала");
		}

	}

	@Override
	public IPhysicalChannel captureChannel(ChannelParameters parameters) throws IOException, InterruptedException {
		// Same lookup-or-create path as the timed version, without a timeout.
		mutex.acquire(parameters.getParameterDescriptor());
		try {
			ChannelContainer channelContainer = channelsToParameters.get(parameters);
			if (channelContainer == null) {
				return createChannel(parameters);
			} else {
				channelContainer.usingChannel = true;
				channelContainer.setOwnerThreadId(Thread.currentThread().getId());
				return channelContainer.channel;
			}
		} catch (IOException e) {
			mutex.release(parameters.getParameterDescriptor());
			throw e;
		}
	}

	/**
	 * Accepts checkClass if it is superClass or a subclass of it, or if it declares classInterface
	 * among its own direct interfaces. getInterfaces does not report interfaces inherited through
	 * a parent class or through another interface.
	 */
	private static boolean checkClassType(Class checkClass, Class superClass, Class classInterface) {
		if (superClass.isAssignableFrom(checkClass)) {
			return true;
		} else {
			if (checkClass.getInterfaces().length > 0) {
				for (int i = 0; i < checkClass.getInterfaces().length; i++) {
					if (checkClass.getInterfaces()[i].equals(classInterface)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}
	}

	/*
	 * Создание IChannelManager
	 */
	@SuppressWarnings("unchecked")
	private static synchronized PhysicalChannelManager createManager() throws ECreateManagerException {
		List<IChannelFactory> factoryList = new ArrayList<IChannelFactory>();
		initChannelFactoryList(factoryList);

		// DefaultChannelFactory is added only when no factory property is set; once any factory is
		// configured it is left out of the list.
		if (factoryList.size() == 0) {
			System.out.println("Не указанно ни одной фабрики каналов. Используем стандартную");
			factoryList.add(new DefaultChannelFactory());
		}

		// The manager class may be replaced through this property; by default this class itself is
		// built.
		String managerClassName = System.getProperty("ru.g4.phch2.manager.class",
				"ru.g4.phch2.factory.PhysicalChannelManager");
		try {
			Class managerClass = Class.forName(managerClassName);
			Constructor managerConstructors[] = managerClass.getDeclaredConstructors();
			if ((managerConstructors == null) || (managerConstructors.length == 0)) {
				throw new ECreateManagerException(
						"Не удалось создать менеджера каналов! У указанного класса отсутвует нужный конструктор");
			} else {
				if (!checkClassType(managerClass, PhysicalChannelManager.class, IChannelManager.class)) {
					throw new ECreateManagerException(
							"Не удалось создать менеджера каналов! Указанный класс неверного типа.");
				}
				// Invokes the first entry returned by getDeclaredConstructors with the factory
				// list as its only argument, so the class must declare a constructor that accepts
				// it.
				manager = (PhysicalChannelManager) managerConstructors[0].newInstance(factoryList);
			}
		} catch (ClassNotFoundException e) {
			throw new ECreateManagerException("Не удалось создать менеджера каналов!", e);
		} catch (IllegalArgumentException e) {
			throw new ECreateManagerException("Не удалось создать менеджера каналов!", e);
		} catch (InstantiationException e) {
			throw new ECreateManagerException("Не удалось создать менеджера каналов!", e);
		} catch (IllegalAccessException e) {
			throw new ECreateManagerException("Не удалось создать менеджера каналов!", e);
		} catch (InvocationTargetException e) {
			throw new ECreateManagerException("Не удалось создать менеджера каналов!", e);
		}
		return manager;
	}

	private static void initChannelFactoryList(List<IChannelFactory> factoryList) throws ECreateManagerException {
		Properties props = System.getProperties();
		if (props != null) {
			Enumeration enums = props.propertyNames();
			List<String> factoryClassPropertyNames = new ArrayList<String>();
			while (enums.hasMoreElements()) {
				String propName = (String) enums.nextElement();
				if (propName.startsWith(factoryClassesPropertyPrefix)) {
					factoryClassPropertyNames.add(propName);
				}
			}
			// Names are sorted and then added from last to first. For example, "...factory",
			// "...factory:1" and "...factory:2" yield the ":2" factory first, then ":1", then the
			// bare name, so higher suffixes are consulted first. Sorting is by string, so ":10"
			// comes before ":2".
			Collections.sort(factoryClassPropertyNames);
			for (int i = factoryClassPropertyNames.size() - 1; i >= 0; i--) {
				// A null value for a listed name stops manager creation with
				// ECreateManagerException.
				String factoryClassName = System.getProperty(factoryClassPropertyNames.get(i));
				if (factoryClassName == null) {
					throw new ECreateManagerException(
							"Не удалось создать менеджера каналов!"
									+ "Не заполнено системное свойство " + factoryClassPropertyNames.get(i));
				}
				try {
					Class factoryClass = Class.forName(factoryClassName);
					if (!checkClassType(factoryClass, DefaultChannelFactory.class, IChannelFactory.class)) {
						throw new ECreateManagerException(
								"Не удалось создать менеджера каналов!"
										+ " Задана фабрика неверного типа " + factoryClassName);
					}
					// Class.newInstance needs an accessible no-argument constructor; its failures
					// are rethrown as ECreateManagerException naming the class.
					factoryList.add((IChannelFactory) factoryClass.newInstance());
				} catch (ClassNotFoundException e) {
					throw new ECreateManagerException(
							"Не удалось создать менеджера каналов! Не найден класс фабрики "
									+ factoryClassName, e);
				} catch (InstantiationException e) {
					throw new ECreateManagerException(
							"Не удалось создать менеджера каналов! Не удалось создать экземпляр фарики "
									+ factoryClassName, e);
				} catch (IllegalAccessException e) {
					throw new ECreateManagerException(
							"Не удалось создать менеджера каналов! Не удалось создать экземпляр фарики "
									+ factoryClassName, e);
				}
			}
		} else {
			throw new ECreateManagerException(
					"Не удалось создать менеджера каналов! Не заданы системные свойства с именами классов фабрик");
		}
	}

	/**
	 * Synchronized so concurrent first calls create only one manager; any creation failure is
	 * rethrown as InitManagerError with the same message.
	 */
	public synchronized static IChannelManager getInstance() {
		if (manager != null) {
			return manager;
		} else {
			try {
				return createManager();
			} catch (ECreateManagerException e) {
				throw new InitManagerError(e.getMessage(), e);
			}
		}
	}

}
