/*
 * Holds a fixed build time and revision as public string constants.
 */
package com.minetro.docportal.jdpconnect;

public class BuildInformation {
    public final static String buildTime = "2022/07/28 16:09:31";
    public final static String buildRevision = "23347";
}
