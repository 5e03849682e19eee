/*
 * Set view over the map held by MapCollections; reads and writes go straight to the backing
 * arrayMap, so changes through the view change the map. The entry view can add entries in bulk but
 * cannot remove them or build arrays. The key view can remove keys and build arrays but cannot
 * add. Iteration returns a MapEntryIterator for entries and a MapIterator on column 0 for keys.
 */
package collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Mode 0 is a view of the map's entries, any other mode a view of its keys.
public final class MapSetView implements Set<Object> {
	public boolean add(Object ent) {
		throw new UnsupportedOperationException();
	}

	public boolean addAll(Collection<? extends Object> coll) {
		if (this.mode != 0) {
			throw new UnsupportedOperationException();
		}
		// Comparing sizes before and after shows whether any put added a new key; a put that only
		// replaces an existing key's value leaves the size unchanged and does not count as a
		// change.
		int n = this.map.arrayMap.size;
		Iterator<?> it = coll.iterator();
		while (it.hasNext()) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
			this.map.arrayMap.put(e.getKey(), e.getValue());
		}

		return n != this.map.arrayMap.size;
	}

	public void clear() {
		this.map.arrayMap.clear();
	}

	public boolean contains(Object k) {
		if (this.mode != 0) {
			return this.map.arrayMap.indexOfKey(k) >= 0;
		}
		boolean found = false;
		if (!(k instanceof Map.Entry)) {
			return false;
		}
		Map.Entry<?, ?> entry = (Map.Entry<?, ?>) k;
		// An entry is contained only when its key is present and the stored value equals its
		// value, with null matching null.
		int at = this.map.arrayMap.indexOfKey(entry.getKey());
		if (at >= 0) {
			Object v = this.map.valueAt(at, 1);
			Object value = entry.getValue();
			if (v == value || (v != null && v.equals(value))) found = true;
		}
		return found;
	}

	public boolean containsAll(Collection<?> coll) {
		Iterator<?> it = coll.iterator();
		if (this.mode != 0) {
			while (it.hasNext()) {
				if (!this.map.arrayMap.containsKey(it.next())) return false;
			}
			return true;
		}
		while (it.hasNext()) {
			if (!contains(it.next())) return false;

		}

		return true;
	}

	public boolean equals(Object o) {
		return MapCollections.equalsSet(this, o);
	}

	public int hashCode() {
		// Sums per-element hashes so the result does not depend on order: key hash XOR value hash
		// per entry in mode 0, plain key hashes otherwise, with null counting as 0.
		int h = 0;
		int i = this.map.arrayMap.size - 1;
		while (i >= 0) {
			Object obj = this.map.valueAt(i, 0);
			if (this.mode == 0) {
				Object value = this.map.valueAt(i, 1);
				h += (obj == null ? 0 : obj.hashCode()) ^ (value == null ? 0 : value.hashCode());
			} else {
				h += obj == null ? 0 : obj.hashCode();
			}
			--i;
		}

		return h;
	}

	public boolean isEmpty() {
		return map.arrayMap.size == 0;
	}

	public Iterator<Object> iterator() {
		if (this.mode == 0) {
			return new MapEntryIterator(this.map);
		}
		return new MapIterator(this.map, 0);
	}

	public final MapCollections map;
	public final int mode;
	public boolean remove(Object obj) {
		if (this.mode == 0) {
			throw new UnsupportedOperationException();
		}
		int at = this.map.arrayMap.indexOfKey(obj);
		if (at >= 0) {
			this.map.removeAt(at);
			return true;
		}
		return false;
	}
	public boolean removeAll(Collection<?> coll) {
		if (this.mode == 0) {
			throw new UnsupportedOperationException();
		}
		int n = this.map.arrayMap.size();
		for (Object obj : coll) {
			this.map.arrayMap.remove(obj);
		}
		return n != this.map.arrayMap.size();
	}

	public boolean retainAll(Collection<?> coll) {
		if (this.mode == 0) {
			throw new UnsupportedOperationException();
		}
		int n = this.map.arrayMap.size();
		// Removes unmatched keys through the key set's own iterator rather than by index.
		Iterator<?> it = this.map.arrayMap.keySet().iterator();
		while (it.hasNext()) {
			if (!coll.contains(it.next())) {
				it.remove();
			}
		}
		return n != this.map.arrayMap.size();
	}

	public int size() {
		return this.map.arrayMap.size;
	}

	public Object[] toArray() {
		if (this.mode == 0) {
			throw new UnsupportedOperationException();
		}
		int n = this.map.arrayMap.size;
		Object[] arr = new Object[n];
		for (int i = 0; i < n; i++) {
			arr[i] = this.map.valueAt(i, 0);
		}
		return arr;
	}

	public <T> T[] toArray(T[] arr) {
		if (this.mode == 0) {
			throw new UnsupportedOperationException();
		}
		// Column 0 selects keys, the same column valueAt uses for them.
		return this.map.toArrayOf(arr, 0);
	}
	public MapSetView(MapCollections collections,int mode) {
		this.mode = mode;
		this.map = collections;
	}
}
