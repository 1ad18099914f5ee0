package ru.g4.utils.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * Мьютекс на каждый ключ. Поток, владеющий ключом, получает его снова сразу; одно освобождение
 * освобождает ключ.
 */
public class KeysMutex<T> {

	private final Map<T, Thread> owners = new HashMap<T, Thread>();

	public synchronized boolean tryAcquire(T key) {
		Thread owner = owners.get(key);
		if ((owner == null) || (owner == Thread.currentThread())) {
			owners.put(key, Thread.currentThread());
			return true;
		}
		return false;
	}

	public synchronized void acquire(T key) throws InterruptedException {
		while (!tryAcquire(key)) {
			wait();
		}
	}

	/**
	 * @return получен ли ключ за timeout мс
	 */
	public synchronized boolean acquire(T key, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (!tryAcquire(key)) {
			long rest = end - System.currentTimeMillis();
			if (rest <= 0) {
				return false;
			}
			wait(rest);
		}
		return true;
	}

	public synchronized void release(T key) {
		owners.remove(key);
		notifyAll();
	}
}
