package android.support.v4.e;

import android.util.ArrayMap;

import java.util.AbstractMap;
import java.util.Set;

// Stands in for the support library's ArrayMap: a Map over the platform's (final) ArrayMap.
public class a_2<K, V> extends AbstractMap<K, V> {
	private final ArrayMap<K, V> map = new ArrayMap<K, V>();

	@Override
	public V put(K key, V value) {
		return map.put(key, value);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return map.entrySet();
	}
}
