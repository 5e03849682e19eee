/*
 * Iterates the entries of the map held by MapCollections, and next() returns the iterator itself,
 * so an entry read after the iterator advances shows the new position. index starts at -1 and
 * next() moves it forward; end is the last valid index, set at construction and lowered on each
 * remove. The entry methods work only after next() and before remove(), and throw
 * IllegalStateException otherwise.
 */
package collection;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

// The iterator itself serves as the current entry.
public final class MapEntryIterator implements Map.Entry<Object,Object>, Iterator<Object> {
	@Override
	public Object getKey() {
		if (!this.entryValid) {
			throw new IllegalStateException("This container does not support retaining Map.Entry objects");
		}
		return this.map.valueAt(this.index, 0);
	}

	@Override
	public Object getValue() {
		if (!this.entryValid) {
			throw new IllegalStateException("This container does not support retaining Map.Entry objects");
		}
		return this.map.valueAt(this.index, 1);
	}

	public int index;
	@Override
	public boolean hasNext() {
		return this.index < this.end;
	}

	public final MapCollections map;

	@Override
	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		this.index += 1;
		this.entryValid = true;
		return this;
	}

	@Override
	public void remove() {
		if (!this.entryValid) {
			throw new IllegalStateException();
		}
		// After removal the following entry shifts into this slot, so index steps back and end
		// shrinks, and the next call to next() lands on it.
		this.map.removeAt(this.index);
		this.index -= 1;
		this.end -= 1;
		this.entryValid = false;
	}

	public boolean entryValid;

	public MapEntryIterator(MapCollections mapCollections) {
		this.map = mapCollections;
		this.entryValid = false;
		// For a three-entry map end is 2; hasNext is true while index is -1, 0 or 1, so next()
		// yields indices 0, 1 and 2.
		this.end = mapCollections.arrayMap.size - 1;
		this.index = -1;
	}

	@Override
	public Object setValue(Object value) {
		if (!this.entryValid) {
			throw new IllegalStateException("This container does not support retaining Map.Entry objects");
		}
		// Keys and values alternate in one array, so entry i's value is at 2i+1; for example,
		// index 3 writes slot 7.
		int i = (this.index << 1) + 1;
		Object[] array = this.map.arrayMap.array;
		Object oldValue = array[i];
		array[i] = value;
		return oldValue;
	}

	public int end;
	@Override
	public final boolean equals(Object o) {
		if (!this.entryValid) {
			throw new IllegalStateException("This container does not support retaining Map.Entry objects");
		}

		if (!(o instanceof Map.Entry<?, ?>)) {
			return false;
		}
		Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
		Object entryKey = e.getKey();
		Object key = this.map.valueAt(this.index, 0);

		if (!(entryKey == key || (entryKey != null && entryKey.equals(key)))) {
			return false;
		}
		Object entryValue = e.getValue();
		Object value = this.map.valueAt(this.index, 1);
		if (entryValue == value || (entryValue != null && entryValue.equals(value))) {
			return true;
		}
		return false;
	}

	@Override
	public final int hashCode() {
		if (!this.entryValid) {
			throw new IllegalStateException("This container does not support retaining Map.Entry objects");
		}
		Object key = this.map.valueAt(this.index, 0);
		Object value = this.map.valueAt(this.index, 1);
		// Key hash XOR value hash, with null counting as 0, matching the Map.Entry hash contract.
		return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
	}

	@Override
	public final String toString() {
		return getKey() + "=" + getValue();
	}
}
