/*
 * Keeps a set of data set observers and calls onChanged on each one when notified. The map holds
 * them weakly, so an observer that nothing else references drops out without being unregistered.
 */
package com.lannora.dictroid.util;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class DataSetObserverRegistry {
	
	private final Map observers = Collections
			.synchronizedMap(new WeakHashMap());
	private final Object placeholder = new Object();
	
	public void registerObserver(final DataSetObserver observer) {
		observers.put(observer, placeholder);
	}

	public void notifyObservers() {
		final List<DataSetObserver> snapshot;
		synchronized (observers) {
			// The keys are copied while the map's lock is held, so onChanged runs without the lock
			// and a callback may register observers safely.
			snapshot = new ArrayList<DataSetObserver>((Set<DataSetObserver>) observers.keySet());
		}
		for (DataSetObserver observer : snapshot) {
			if (observer != null)
				observer.onChanged();
		}

	}

}
