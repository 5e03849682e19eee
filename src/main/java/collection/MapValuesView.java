/*
 * Collection view of the map's values held by MapCollections; it reads, removes and clears through
 * the backing arrayMap but never adds. Each removal deletes the whole entry holding the value,
 * found with indexOfValue or by walking the indices.
 */
package collection;

import java.util.Collection;
import java.util.Iterator;

public final class MapValuesView implements Collection<Object> {

	public final MapCollections map;

	@Override
	public boolean add(Object obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(Collection<? extends Object> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		this.map.arrayMap.clear();
	}

	@Override
	public boolean contains(Object obj) {
		return this.map.arrayMap.indexOfValue(obj) >= 0;
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		Iterator<?> it = collection.iterator();
		while (it.hasNext()) {
			if (!contains(it.next())) return false;

		}


		return true;
	}

	@Override
	public boolean isEmpty() {
		return this.map.arrayMap.size == 0;
	}

	@Override
	public Iterator<Object> iterator() {
		return new MapIterator(this.map, 1);
	}

	@Override
	public boolean remove(Object obj) {
		// Removes only the one entry that indexOfValue finds, even if several keys hold equal
		// values.
		int at = this.map.arrayMap.indexOfValue(obj);
		if (at >= 0) {
			this.map.removeAt(at);
			return true;
		}
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		MapCollections m = this.map;
		int n = m.arrayMap.size;
		int i = 0;
		boolean del = false;
		// Walks by index; after removeAt the next entry shifts into slot i, so i steps back and n
		// shrinks to recheck that slot. For example, removing index 1 of 4 leaves n at 3 and
		// checks index 1 again.
		while (i < n) {
			if (collection.contains(m.valueAt(i, 1))) {
				m.removeAt(i);
				--i;
				n -= 1;
				del = true;
			}
			++i;
		}
		return del;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		MapCollections m = this.map;
		int n = m.arrayMap.size;
		int i = 0;
		boolean del = false;
		while (i < n) {
			if (!collection.contains(m.valueAt(i, 1))) {
				m.removeAt(i);
				i--;
				n -= 1;
				del = true;
			}
			i++;
		}

		return del;
	}

	@Override
	public int size() {
		return this.map.arrayMap.size;
	}

	@Override
	public Object[] toArray() {
		MapCollections m = this.map;
		int n = m.arrayMap.size;
		Object[] array = new Object[n];
		int i = 0;
		while (i < n) {
			array[i] = m.valueAt(i, 1);
			++i;
		}
		return array;
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return this.map.toArrayOf(array, 1);
	}


 	public MapValuesView(MapCollections collections) {
		this.map = collections;
	}
}
