/*
 * Checks that repeated puts keep every value in order, that missing keys give null or an empty
 * list, and that size counts keys rather than values.
 */
package com.cgm.cgmassist.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class MultiHashMapTest {

    @Test
    public void repeatedKeysKeepEveryValueInOrder() {
        MultiHashMap<String, Object> map = new MultiHashMap<String, Object>();
        map.put("key", "first");
        map.put("key", "second");
        map.put("other", "value");

        assertEquals("first", map.get("key"));
        assertEquals(Arrays.asList("first", "second"), map.getValues("key"));
        assertTrue(map.getValues("missing").isEmpty());
        assertNull(map.get("missing"));
        // Two keys though three values were put, since size comes from the entry set.
        assertEquals(2, map.size());
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // An entry's value is the key's whole List, not a single value.
            assertEquals(map.getValues(entry.getKey()), entry.getValue());
        }
        map.clear();
        assertTrue(map.isEmpty());
    }
}
