package collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Iterates the keys (offset 0) or values (offset 1) of the viewed map.
public final class MapIterator implements Iterator<Object> {
	public final MapCollections map;
	public final int offset;
	public int size;
	public int index;
	public boolean canRemove;

	public MapIterator(MapCollections map, int offset) {
		this.map = map;
		this.offset = offset;
		this.size = map.arrayMap.size;
	}

	@Override
	public boolean hasNext() {
		return index < size;
	}

	@Override
	public Object next() {
		if (!hasNext()) throw new NoSuchElementException();
		Object result = map.valueAt(index, offset);
		index++;
		canRemove = true;
		return result;
	}

	@Override
	public void remove() {
		if (!canRemove) throw new IllegalStateException();
		index--;
		size--;
		canRemove = false;
		map.removeAt(index);
	}
}
