package com.cgm.cgmassist.common;

/**
 * A customfunction was called that nobody registered.
 */
public class CustomfunctionUnknownException extends CustomfunctionException {

    public CustomfunctionUnknownException(String message) {
        super(message);
    }
}
