package collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class MapViewsTest {
    private static SimpleArrayMap<Object, Object> map(Object... keysAndValues) {
        SimpleArrayMap<Object, Object> map = new SimpleArrayMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static List<Object> list(Iterator<Object> it) {
        List<Object> out = new ArrayList<>();
        while (it.hasNext()) out.add(it.next());
        return out;
    }

    @Test
    public void viewsIterateReadWriteAndRemoveOnTheMap() {
        SimpleArrayMap<Object, Object> map = map("a", 1, "b", 2, "c", 3, "d", 4, "e", 5);
        MapSetView entries = new MapSetView(new MapCollections(map), 0);
        MapValuesView values = new MapValuesView(new MapCollections(map));

        List<String> seen = new ArrayList<>();
        for (Object o : entries) seen.add(o.toString());
        assertEquals(Arrays.asList("a=1", "b=2", "c=3", "d=4", "e=5"), seen);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), list(map.keySet().iterator()));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), list(values.iterator()));

        Iterator<Object> it = entries.iterator();
        Map.Entry<?, ?> first = (Map.Entry<?, ?>) it.next();
        assertEquals("a", first.getKey());
        assertEquals(1, ((MapEntryIterator) first).setValue(10));
        assertEquals(10, first.getValue());
        ((Map.Entry<?, ?>) it.next()).getKey();
        it.remove();
        assertFalse(map.containsKey("b"));
        assertEquals("c", ((Map.Entry<?, ?>) it.next()).getKey());

        Iterator<Object> keys = map.keySet().iterator();
        keys.next();
        keys.remove();
        assertTrue(map.keySet().remove("c"));
        assertFalse(map.keySet().remove("zz"));
        assertTrue(values.remove(4));
        Iterator<Object> vals = values.iterator();
        assertEquals(5, vals.next());
        vals.remove();
        assertEquals(0, map.size());
        assertTrue(entries.isEmpty());
    }

    @Test
    public void containsChecksKeysAndValues() {
        SimpleArrayMap<Object, Object> map = map("a", 1, "b", null);
        MapSetView entries = new MapSetView(new MapCollections(map), 0);
        assertTrue(entries.contains(new SimpleEntry<>("a", 1)));
        assertTrue(entries.contains(new SimpleEntry<>("b", null)));
        assertFalse(entries.contains(new SimpleEntry<>("a", 2)));
        assertFalse(entries.contains(new SimpleEntry<>("x", 1)));
        assertFalse(entries.contains("a"));
        assertTrue(entries.containsAll(List.of(new SimpleEntry<>("a", 1))));
        assertFalse(entries.containsAll(List.of(new SimpleEntry<>("a", 1), new SimpleEntry<>("b", 2))));

        assertTrue(map.keySet().containsAll(List.of("a", "b")));
        assertFalse(map.keySet().containsAll(List.of("a", "c")));
        MapValuesView values = new MapValuesView(new MapCollections(map));
        assertTrue(values.contains(null));
        assertFalse(values.containsAll(List.of(1, 2)));
    }

    @Test
    public void retainAllAndRemoveAllChangeTheMap() {
        SimpleArrayMap<Object, Object> map = map("a", 1, "b", 2, "c", 3, "d", 2);
        assertTrue(map.keySet().retainAll(List.of("a", "b", "d")));
        assertFalse(map.keySet().retainAll(List.of("a", "b", "d")));
        assertEquals(Arrays.asList("a", "b", "d"), list(map.keySet().iterator()));

        MapValuesView values = new MapValuesView(new MapCollections(map));
        assertTrue(values.removeAll(List.of(2)));
        assertEquals(Arrays.asList("a"), list(map.keySet().iterator()));
        assertFalse(values.removeAll(List.of(2)));
        map.put("e", 5);
        assertTrue(values.retainAll(List.of(5)));
        assertEquals(Arrays.asList(5), list(values.iterator()));
        assertTrue(map.keySet().removeAll(List.of("e", "zz")));
        assertEquals(0, map.size());

        new MapSetView(new MapCollections(map), 0).addAll(List.of(new SimpleEntry<>("k", "v")));
        assertEquals("v", map.remove("k"));
    }

    @Test
    public void viewsEqualPlainSetsAndHashAlike() {
        SimpleArrayMap<Object, Object> map = map("a", 1, "b", 2);
        Set<Object> keys = map.keySet();
        assertEquals(keys, new HashSet<>(List.of("a", "b")));
        assertNotEquals(keys, new HashSet<>(List.of("a")));
        assertNotEquals(keys, List.of("a", "b"));
        assertEquals(new HashSet<>(List.of("a", "b")).hashCode(), keys.hashCode());

        MapSetView entries = new MapSetView(new MapCollections(map), 0);
        Set<Object> plain = new HashSet<>(List.of(new SimpleEntry<>("a", 1), new SimpleEntry<>("b", 2)));
        assertEquals(entries, plain);
        assertEquals(plain.hashCode(), entries.hashCode());
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entries.iterator().next();
        assertEquals(new SimpleEntry<>("a", 1), entry);
        assertEquals(new SimpleEntry<>("a", 1).hashCode(), entry.hashCode());
    }

    @Test
    public void toArrayFillsOrGrowsTheGivenArray() {
        SimpleArrayMap<Object, Object> map = map("a", 1, "b", 2);
        assertArrayEquals(new Object[] {"a", "b"}, map.keySet().toArray());
        assertArrayEquals(new String[] {"a", "b"}, map.keySet().toArray(new String[0]));
        String[] roomy = {"x", "x", "x", "x"};
        assertArrayEquals(new String[] {"a", "b", null, "x"}, map.keySet().toArray(roomy));
        MapValuesView values = new MapValuesView(new MapCollections(map));
        assertArrayEquals(new Object[] {1, 2}, values.toArray());
        assertArrayEquals(new Integer[] {1, 2}, values.toArray(new Integer[2]));
    }

    @Test
    public void unsupportedCallsAndDetachedEntriesThrow() {
        SimpleArrayMap<Object, Object> map = map("a", 1);
        MapSetView entries = new MapSetView(new MapCollections(map), 0);
        MapValuesView values = new MapValuesView(new MapCollections(map));
        assertThrows(UnsupportedOperationException.class, () -> entries.add(new SimpleEntry<>("b", 2)));
        assertThrows(UnsupportedOperationException.class, () -> map.keySet().add("b"));
        assertThrows(UnsupportedOperationException.class, () -> map.keySet().addAll(List.of("b")));
        assertThrows(UnsupportedOperationException.class, () -> values.add(2));
        assertThrows(UnsupportedOperationException.class, () -> values.addAll(List.of(2)));
        assertThrows(UnsupportedOperationException.class, () -> entries.remove(new SimpleEntry<>("a", 1)));
        assertThrows(UnsupportedOperationException.class, () -> entries.toArray());
        assertThrows(UnsupportedOperationException.class, () -> entries.retainAll(List.of()));

        Iterator<Object> it = entries.iterator();
        assertThrows(IllegalStateException.class, it::remove);
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
        it.remove();
        assertThrows(IllegalStateException.class, entry::getKey);
        assertThrows(IllegalStateException.class, entry::getValue);
        assertThrows(java.util.NoSuchElementException.class, it::next);
        Iterator<Object> keys = map.keySet().iterator();
        assertThrows(java.util.NoSuchElementException.class, keys::next);
        assertThrows(IllegalStateException.class, keys::remove);
    }
}
