package com.minetro.docportal.jdpconnect;

/**
 * <i><b><u>Plugin Utilities</u></b></i>
 * <br>
 * Utilities for plugin server api.
 */
public interface IPluginUtitilities {

    /**
     * @brief High Level interface for calling DocPortal Plugin functions
     * @see com.minetro.docportal.jdpconnect.IServerPlugin
     * @return Interface for calling Access to DocPortal Plugin functions
     */
    IServerPlugin getServerPlugin();

}
