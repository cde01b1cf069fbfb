package com.cgm.cgmassist.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

/**
 * Small helpers shared by the assist components.
 */
public final class Util {

    private Util() {
    }

    /**
     * @return the whole stack trace of the throwable, causes included
     */
    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * @return the text of the value, an empty text for null
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * @return the values in the order of the collection, separated by the separator
     */
    public static String join(Collection<String> values, String separator) {
        return String.join(separator, values);
    }
}
