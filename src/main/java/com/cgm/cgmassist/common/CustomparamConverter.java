/*
 * Converts objects to customparam maps and back by reflection, using the same field list from
 * fieldsOf in both directions. convertToCustomparam reads each instance field of the class and its
 * superclasses and recurses into nested objects. convertFromCustomparam builds a new instance and
 * fills its fields through fromValue, which passes matching values through, recurses into nested
 * MultiHashMaps and otherwise parses the value's text into the field type.
 */
package com.cgm.cgmassist.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts objects of a caller's class to customparams and back, field by field:
 * a field is stored under its name. Strings, primitives and their wrappers are stored as text,
 * byte[] and maps as they are, other objects as child params.
 */
public class CustomparamConverter {

    /**
     * @return the fields of the object that are not null, by their names
     */
    public Map<String, Object> convertToCustomparam(Object object) {
        Map<String, Object> param = new LinkedHashMap<String, Object>();
        try {
            for (Field field : fieldsOf(object.getClass())) {
                Object value = field.get(object);
                // Null fields are left out, so on the way back such a field keeps whatever the
                // no-argument constructor gave it.
                if (value == null) {
                    continue;
                }
                if (value instanceof String || value instanceof byte[] || value instanceof Map) {
                    param.put(field.getName(), value);
                } else if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
                    // An Integer 42 is stored as "42" and a char 'x' as "x".
                    param.put(field.getName(), value.toString());
                } else {
                    // Any other object becomes a nested map built by the same method.
                    param.put(field.getName(), convertToCustomparam(value));
                }
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException("Cannot convert " + object.getClass().getName() + " to a customparam", ex);
        }
        return param;
    }

    /**
     * @return a new instance of the class whose fields are filled from the keys of the same name
     */
    @SuppressWarnings("unchecked")
    public <T> T convertFromCustomparam(MultiHashMap<String, Object> param, Class<T> c) throws CustomfunctionException {
        try {
            // The class needs a no-argument constructor, of any visibility; without one the
            // NoSuchMethodException ends up as a CustomfunctionException.
            Constructor<T> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field field : fieldsOf(c)) {
                // Where a key repeats, only its first value is used.
                Object value = param.get(field.getName());
                if (value != null) {
                    field.set(object, fromValue(value, field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Parse errors from fromValue, such as a NumberFormatException, are RuntimeExceptions
            // and are also reported here.
            throw new CustomfunctionException("Cannot convert customparam to " + c.getName() + ": " + ex);
        }
    }

    @SuppressWarnings("unchecked")
    private Object fromValue(Object value, Class<?> type) throws CustomfunctionException {
        // A value that already has the field's type, such as a String for a String field, is used
        // unchanged.
        if (type.isInstance(value)) {
            return value;
        }
        if (value instanceof MultiHashMap) {
            return convertFromCustomparam((MultiHashMap<String, Object>) value, type);
        }
        // Bytes are decoded with the platform's default charset, the same charset that encodes
        // them back for a byte[] field.
        String text = value instanceof byte[] ? new String((byte[]) value) : value.toString();
        if (type == String.class) {
            return text;
        } else if (type == byte[].class) {
            return text.getBytes();
        } else if (type == int.class || type == Integer.class) {
            // "12" gives 12, but "12.50" throws NumberFormatException.
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        } else if (type == short.class || type == Short.class) {
            return Short.valueOf(text);
        } else if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(text);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(text);
        } else if (type == boolean.class || type == Boolean.class) {
            // Only "true", in any case, gives true; any other text gives false.
            return Boolean.valueOf(text);
        } else if (type == char.class || type == Character.class) {
            // Only the first character counts, and empty text throws
            // StringIndexOutOfBoundsException.
            return Character.valueOf(text.charAt(0));
        }
        throw new CustomfunctionException("Cannot convert '" + text + "' to " + type.getName());
    }

    private static List<Field> fieldsOf(Class<?> c) {
        List<Field> fields = new ArrayList<Field>();
        // Walks from the class up to, but not including, Object, so subclass fields come before
        // inherited ones.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field field : k.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
