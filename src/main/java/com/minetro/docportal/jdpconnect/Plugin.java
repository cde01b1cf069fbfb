/*
 * Holds an IConnector in a protected field for subclasses to use.
 */
package com.minetro.docportal.jdpconnect;

public class Plugin
{
    protected IConnector connector;

    public Plugin(IConnector connector)
    {
        this.connector = connector;
    }
}
