package com.cgm.cgmassist.common;

/**
 * Is told of each customfunction that is registered for serial processing.
 */
public interface ISerialCustomfunctionRegisterListener {

    void serialCustomfunctionAdded(String customfunctionName);
}
