/*
 * Round-trips an object through CustomparamConverter: fields become text values and nested maps,
 * then the param, rebuilt as it would be received, is converted back into the field types. Text
 * that cannot be parsed for its field makes the conversion fail.
 */
package com.cgm.cgmassist.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class CustomparamConverterTest {

    static class Address {
        String city;
    }

    /**
     * Covers a primitive, a boxed number, a char, a byte array, a map, a nested object and a field
     * left null.
     */
    static class Person {
        String name;
        int age;
        Long id;
        double weight;
        char initial;
        byte[] photo;
        Map<String, Object> extra;
        Address address;
        String unset;
    }

    private final CustomparamConverter converter = new CustomparamConverter();

    @Test
    public void convertsFieldsToParamAndBack() throws Exception {
        Person person = new Person();
        person.name = "Anna";
        person.age = 31;
        person.id = 7L;
        person.weight = 61.5;
        person.initial = 'A';
        person.photo = new byte[] {9, 8};
        person.extra = Collections.<String, Object>singletonMap("k", "v");
        person.address = new Address();
        person.address.city = "Koblenz";

        Map<String, Object> param = converter.convertToCustomparam(person);
        // Numbers go out as text, a nested object as a map, and a null field gets no key at all.
        assertEquals("31", param.get("age"));
        assertEquals("Koblenz", ((Map<?, ?>) param.get("address")).get("city"));
        assertFalse(param.containsKey("unset"));

        // as a param comes back from the connector: text values, child params as MultiHashMap
        MultiHashMap<String, Object> received = new MultiHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                MultiHashMap<String, Object> child = new MultiHashMap<String, Object>();
                child.putAll((Map<String, Object>) value);
                value = child;
            }
            received.put(entry.getKey(), value);
        }
        // Each text is parsed into its field's type; the nested MultiHashMap becomes an Address
        // again.
        Person back = converter.convertFromCustomparam(received, Person.class);
        assertEquals("Anna", back.name);
        assertEquals(31, back.age);
        assertEquals(Long.valueOf(7), back.id);
        assertEquals(61.5, back.weight, 0);
        assertEquals('A', back.initial);
        assertArrayEquals(new byte[] {9, 8}, back.photo);
        assertEquals("v", back.extra.get("k"));
        assertEquals("Koblenz", back.address.city);
        // A key absent from the param leaves the field at its default.
        assertNull(back.unset);
    }

    @Test(expected = CustomfunctionException.class)
    public void textThatDoesNotFitTheFieldFails() throws Exception {
        MultiHashMap<String, Object> param = new MultiHashMap<String, Object>();
        // "old" cannot be parsed for the int field age, so CustomfunctionException is expected.
        param.put("age", "old");
        converter.convertFromCustomparam(param, Person.class);
    }
}
