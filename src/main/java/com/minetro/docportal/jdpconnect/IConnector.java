package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.MultiHashMap;

import java.util.Map;

/**
 * Interface für JDPConnector.
 */
public interface IConnector {

    /**
     * Konstante für Errormeldungen
     */
    final DpReturnCode DP_RETURN_CODE = new DpReturnCode();

    /**
     * Liefert IInitApi zurück
     * @return
     */
    public IInitApi getInitApi();

    /**
     * Liefert IStateApi zurück
     * @return
     */
    public IStateApi getStateApi();

    /**
     * Liefert IBuildApi zurück
     * @return
     */
    public IBuildApi getBuildApi();

    /**
     * Liefert IHelperApi zurück
     * @return
     */
    public IHelperApi getHelperApi();

    /**
     * Liefert ICustomfunctionApi zurück
     * @return
     */
    public ICustomfunctionApi getCustomfunctionApi();

    /**
     * Meldet sich als HostActionListener
     *
     * @param listener
     */
    public void addHostActionListener(IHostActionListener listener);

    /**
     * Registriert sich als HostActionListener für einen bestimmten Hostaction Event
     * @param listener
     * @param hostAction
     */
    public void addHostActionListener(IHostActionListener listener,String hostAction);

    /**
     * Fetches the String of the registry entry binary from the Indicat registry
     * @return
     */
    public String getRegistryBinaryPath();
    /**
     * Fetches the String of the registry entry bin4\globalvar from the Indicat registry
     * @return
     */
    public String getRegistryGlobalvarPath();
    /**
     * Fetches the String of the registry entry localpath from the Indicat registry
     * @return
     */
    public String getRegistryLocalPath();
    /**
     * Fetches the String of the registry entry \bin4\globalfix from the Indicat registry
     * @return
     */
    public String getRegistryGlobalfixPath();


    /**
     * Initiiert einen CustomFunction Aufruf an einen Host, dessen
     * Target als Parameter in der Customfunction angegeben werden kann
     *
     * Wrappt callCustomfunction für Kompatibilität zu alten Scripten.
     * @param listener
     * @param plugin
     * @param function
     * @param param
     * @param callId
     * @return DP_RETURN_CODE.DP_NO_ERROR when success
     */
    @Deprecated
    public int createCustomFunctionCall(IPluginCallbackCustomFunctionListener listener, String plugin, String function, Map<String, Object> param, StringBuffer callId);

    @Deprecated
    public int createCustomFunctionCallSynchron(String plugin, String function, Map<String, Object> paramIn, MultiHashMap<String, Object> paramOut);

    /**
     * Gibt Plugin Utility Funktionen Klasse zurück, hauptsächlich um die serial Queue Funktionen anzusteuern
     *
     * @return
     */
    public IPluginUtitilities getPluginUtilities();
}
