package collection;

import java.lang.reflect.Array;
import java.util.Set;

// What the map views share: reads and removals on the SimpleArrayMap they view.
public final class MapCollections {
	public final SimpleArrayMap<Object, Object> arrayMap;

	@SuppressWarnings("unchecked")
	public MapCollections(SimpleArrayMap<?, ?> arrayMap) {
		this.arrayMap = (SimpleArrayMap<Object, Object>) arrayMap;
	}

	/** The key (offset 0) or the value (offset 1) of entry index. */
	public Object valueAt(int index, int offset) {
		return arrayMap.array[(index << 1) + offset];
	}

	public void removeAt(int index) {
		arrayMap.removeAt(index);
	}

	/** The keys (offset 0) or values (offset 1) in array, or in a new one of its type if it is too short. */
	@SuppressWarnings("unchecked")
	public <T> T[] toArrayOf(T[] array, int offset) {
		int n = arrayMap.size;
		if (array.length < n) array = (T[]) Array.newInstance(array.getClass().getComponentType(), n);
		for (int i = 0; i < n; i++) array[i] = (T) valueAt(i, offset);
		if (array.length > n) array[n] = null;
		return array;
	}

	/** Set equality: the same size and every element of the other set contained. */
	public static boolean equalsSet(Set<?> set, Object object) {
		if (set == object) return true;
		if (!(object instanceof Set)) return false;
		Set<?> other = (Set<?>) object;
		try {
			return set.size() == other.size() && set.containsAll(other);
		} catch (NullPointerException | ClassCastException e) {
			return false;
		}
	}
}
