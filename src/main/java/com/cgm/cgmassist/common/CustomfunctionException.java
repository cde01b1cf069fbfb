package com.cgm.cgmassist.common;

/**
 * A customfunction could not be handled.
 */
public class CustomfunctionException extends Exception {

    public CustomfunctionException(String message) {
        super(message);
    }
}
