package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.MultiHashMap;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Interface für developer-customfunction-related function calls
 * An API for registering Plugin Customfunctions at the Host.
 */
public interface ICustomfunctionApi {
    /**
     * Registriert eine Instanz von ICustomfunction beim Host.
     *
     * @param customfunction
     * @return
     * @throws com.minetro.docportal.jdpconnect.ConnectorException
     */
    public int addCustomfunction(Object customfunction) throws ConnectorException;

    /**
     * @param name
     * same name as in plugin/catalog
     * @param method
     * @param target
     * can be null
     */
    public void addCustomfunction(String name, Object target, Method method) throws ConnectorException;

    /**
     * @param name
     * same name as in plugin/catalog
     * @param enabled
     * @param method
     * @param target
     * can be null
     */
    public void addCustomfunction(String name, Object target, Method method, boolean enabled) throws ConnectorException;

    /**
     * Removes a previously registered instance of type ICustomfunction from the DPConnector.
     *
     * @param customfunction
     */
    public void removeCustomfunction(Object customfunction);

    /**
     * Führt nach der Pluginparameterliste eine CustomfunctionCall aus.
     *
     * @param listener Listener für den Callback
     * @param plugin   Name des Kataloges
     * @param function Name der CustomFunction
     * @param param    Parameter
     * @param callid   gespeicherte CallId
     * @return Synchronaufruf
     */
    public int callCustomfunction(IGenericCustomfunctionCallbackListener listener, String plugin, String function, Object param, StringBuffer callid);

    /**
     * Führt nach der Pluginparameterliste eine CustomfunctionCall aus.
     *
     * @param listener    Listener für den Callback
     * @param plugin      Name des Kataloges
     * @param function    Name der CustomFunction
     * @param param       Parameter
     * @param sessiondata Sessiondaten
     * @return Synchronaufruf
     */
    public int callCustomfunction(IGenericCustomfunctionCallbackListener listener, String plugin, String function, Object param, Object sessiondata);

    /**
     * Führt nach der Pluginparameterliste eine CustomfunctionCall aus.
     *
     * @param listener Listener für den Callback
     * @param plugin   Name des Kataloges
     * @param function Name der CustomFunction
     * @param param    Parameter
     * @param callid   zweiter Parameter
     * @param result   a handle to the object to fill up with the result
     * @return Synchronaufruf
     */
    public int callCustomfunction(IGenericCustomfunctionCallbackListener listener, String plugin, String function, Object param, Object callid, StringBuffer result);

    /**
     * Führt den Callback aus
     *
     * @param callId   CallID
     * @return Synchronaufruf
     */
    public int callCustomfunctionCallback(String callId, Object callback);

    /**
     * Führt den Callback aus
     *
     * @param callId   CallID
     * @param state    Status
     * @return Synchronaufruf
     */
    public int callCustomfunctionCallback(String callId, Object callback, boolean state);

    /**
     * Führt nach der Pluginparameterliste eine CustomfunctionCall aus.
     *
     * @param name    Name des Kataloges
     * @param function Name der CustomFunction
     * @param param    Parameter
     * @return Synchronaufruf
     */
    public int callCustomFunction(String name, String function, Object param);

    /**
     * Führt einen synchronen CustomfunctionCall aus
     *
     * @param plugin   Name des Kataloges
     * @param function Name der CustomFunction
     * @param paramIn  Input Parameter
     * @param paramOut Output Parameter
     * @return Returncode
     */
    @Deprecated
    public int callCustomFunctionSynchron(String plugin, String function, Map<String, Object> paramIn, MultiHashMap<String, Object> paramOut);

    /**
     * Führt einen Handle gesteuerten AsyncCustomfunktioncall aus
     *
     * @param cookie
     * @return Synchronaufruf
     */
    @Deprecated
    public int callCustomFunctionAsyncReturn(CustomFunctionCallbackHandler cookie, StringBuffer callId);

    /**
     * Resolves a hostname and returns a handle to refer to that host on subsequent calls.
     *
     * @param hostname The hostname to resolve, eg "SERVER".
     * @return the id to use
     */
    public int resolveHostId(String hostname);

    /**
     * Resolves the given plugin name.
     *
     * @param pluginname
     * @return
     */
    public String resolvePluginName(String pluginname);
}
