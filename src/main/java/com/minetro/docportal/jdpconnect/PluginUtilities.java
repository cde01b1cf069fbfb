/*
 * Builds one ServerPlugin from the given connector when constructed, and getServerPlugin returns
 * that same instance on every call.
 */
package com.minetro.docportal.jdpconnect;

public class PluginUtilities implements IPluginUtitilities
{
    private ServerPlugin serverPlugin;

    public PluginUtilities(IConnector connector)
    {
        serverPlugin = new ServerPlugin(connector);
    }

    @Override
    public IServerPlugin getServerPlugin()
    {
        return serverPlugin;
    }
}
