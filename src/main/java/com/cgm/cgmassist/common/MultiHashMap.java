package com.cgm.cgmassist.common;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map in which a key may hold several values, as a key may repeat in a customparam.
 * put adds a value and never replaces one; get gives the first value of a key, getValues all of them.
 * Its entries hold the values of a key as a List.
 */
public class MultiHashMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    /**
     * Adds the value to those of the key.
     * @return always null, no value is replaced
     */
    @Override
    public V put(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        values.add(value);
        return null;
    }

    /**
     * @return the first value of the key, null if there is none
     */
    @Override
    public V get(Object key) {
        List<V> values = map.get(key);
        return values == null ? null : values.get(0);
    }

    /**
     * @return all values of the key in the order they were put, empty if there is none
     */
    public List<V> getValues(Object key) {
        List<V> values = map.get(key);
        return values == null ? Collections.<V>emptyList() : values;
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public void clear() {
        map.clear();
    }

    /**
     * @return the entries, each with the List of a key's values
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Set<Map.Entry<K, V>> entrySet() {
        return (Set) map.entrySet();
    }
}
