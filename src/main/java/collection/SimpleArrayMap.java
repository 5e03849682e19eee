package collection;

import java.util.Arrays;

// A small map that keeps its keys and values side by side in one array, in insertion order:
// the key of entry i at array[2i] and its value at array[2i + 1].
public class SimpleArrayMap<K, V> {
	public Object[] array = new Object[8];
	public int size;

	public int size() {
		return size;
	}

	public int indexOfKey(Object key) {
		return indexOf(key, 0);
	}

	public int indexOfValue(Object value) {
		return indexOf(value, 1);
	}

	private int indexOf(Object o, int offset) {
		for (int i = 0; i < size; i++) {
			Object x = array[(i << 1) + offset];
			if (x == o || (x != null && x.equals(o))) return i;
		}
		return -1;
	}

	public boolean containsKey(Object key) {
		return indexOfKey(key) >= 0;
	}

	@SuppressWarnings("unchecked")
	public V put(K key, V value) {
		int at = indexOfKey(key);
		if (at >= 0) {
			V old = (V) array[(at << 1) + 1];
			array[(at << 1) + 1] = value;
			return old;
		}
		if ((size << 1) == array.length) array = Arrays.copyOf(array, array.length << 1);
		array[size << 1] = key;
		array[(size << 1) + 1] = value;
		size++;
		return null;
	}

	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		int at = indexOfKey(key);
		return at >= 0 ? (V) removeAt(at) : null;
	}

	/** Removes entry index and returns its value. */
	public Object removeAt(int index) {
		Object old = array[(index << 1) + 1];
		System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
		size--;
		array[size << 1] = null;
		array[(size << 1) + 1] = null;
		return old;
	}

	public void clear() {
		Arrays.fill(array, 0, size << 1, null);
		size = 0;
	}

	public MapSetView keySet() {
		return new MapSetView(new MapCollections(this), 1);
	}
}
