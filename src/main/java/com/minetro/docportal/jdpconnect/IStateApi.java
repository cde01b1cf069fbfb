package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.MultiHashMap;
import com.sun.jna.ptr.IntByReference;

import java.util.Map;

/**
 * <i><b><u>Übertragung von Daten vom Server-Host JDPConnect</u></b></i>
 * <br>
 * Interface für den Export Daten aus JDP-Server nach Host.<br>
 * Es gibt mehrere Methoden die Datenübertragung übernehmen.<br>
 * <ul>
 * <li><i>'ObjectstateObject objectState'</i> => hier wird eine Referenz auf das generierte ObjectstateObject mit gegeben</li>
 * <li> 'Host-ID' und die '<i>HostInformationUUID'</i> => sichtbare und eindeutige Host-Informationen</li>
 * </ul>
 * @see com.minetro.docportal.jdpconnect.ObjectstateObject
 */
public interface IStateApi
{
    /**
     * Zurücklieferung einer Customfunction von Host nach DocPortal mit einem generierten ObjectstateObject
     * Nachfolgend sind wiefolgt zu übersetzen:
     *  * <ul>
     * <li> 'Host-ID' und die '<i>HostInformationUUID'</i> => sichtbare und eindeutige Host-Informationen</li>
     * <li> 'Repository' genannt: <i>HostInformationUUID</i>und <i>hostId</i> und</li>
     * </ul>
     * @param objectState Referenz auf das generierte ObjectstateObject
     * @return Rückgabecode
     * @throws ConnectorException
     */
    int sendObjectState(ObjectstateObject objectState) throws ConnectorException;


    /**
     * Aufrufen einer Plugin-Funfunktion, welches auf Host-Seite abgebildet werden <br>
     *
     * Nachfolgend sind wie folgt zu übersetzen:
     *  * <ul>
     * <li> 'Host-ID' und die '<i>HostInformationUUID'</i> => sichtbare und eindeutige Host-Informationen</li>
     * <li> 'Repository' genannt: <i>HostInformationUUID</i>und <i>hostId</i> und</li>
     * </ul>
     * @param sPluginName                   <i>Korrespondierendes Plugin</i>
     * @param sPluginCustomfunction         <i>Korrespondierende Funktion im Plugin</i>
     * @param sInValue1                     <i>Otional Reserved int Forderung</i>
     * @param sInValue2                     <i>Otional Reserved int Forderung</i>
     * @param sInValue3                     <i>Otional Reserved int Forderung</i>
     * @param sInValue4                     <i>Otional Reserved int Forderung</i>
     * @param sInValue5                     <i>Otional Reserved int Forderung</i>
     * @param sInValue6                     <i>Otional Reserved int Forderung</i>
     * @param sInValue7                     <i>Otional Reserved int Forderung</i>
     * @param sOutValue1                   <i>Retour value1 for the plugin funktion call</i>
     * @param sOutValue2                  <i>Retour value2 for the plugin funktion call</i>
     * @param sOutValue3                   <i>Retour value3 for the plugin funktion call</i>
     * @param sOutValue4                   <i>Retour value4 for the plugin funktion call</i>
     * @param sOutValue5                   <i>Retour value5 for the plugin funktion call</i>
     * @param sOutValue6                   <i>Retour value6 for the plugin funktion call</i>
     * @param sOutValue7                   <i>Retour value7 for the plugin funktion call</i>
     */
    int callPluginFunction(
        String sPluginName,
        String sPluginCustomfunction, 
        String sInValue1, 
        String sInValue2, 
        String sInValue3, 
        String sInValue4,
        String sInValue5,
        String sInValue6,
        String sInValue7,
        StringBuffer sOutValue1,
        StringBuffer sOutValue2,
        StringBuffer sOutValue3,
        StringBuffer sOutValue4,
        StringBuffer sOutValue5,
        StringBuffer sOutValue6,
        StringBuffer sOutValue7
        );

    /**
     * see callPluginFunction
     * @param sPluginName
     * @param sPluginCustomfunction
     * @param sInValue1
     * @param sInValue2
     * @param sInValue3
     * @param sInValue4
     * @param sInValue5
     * @param sInValue6
     * @param sInValue7
     * @return
     */
    int callPluginFunction(
            String sPluginName,
            String sPluginCustomfunction,
            String sInValue1,
            String sInValue2,
            String sInValue3,
            String sInValue4,
            String sInValue5,
            String sInValue6,
            String sInValue7);

    /**
     * see callPluginFunction
     * @param sPluginName
     * @param sPluginCustomfunction
     * @param sInValue1
     * @param sInValue2
     * @param sInValue3
     * @param sInValue4
     * @param sInValue5
     * @param sInValue6
     * @param sInValue7
     * @param responseListener
     * @param callId
     * @return
     */
    int callPluginFunctionAsyncReturn(
            String sPluginName,
            String sPluginCustomfunction,
            String sInValue1,
            String sInValue2,
            String sInValue3,
            String sInValue4,
            String sInValue5,
            String sInValue6,
            String sInValue7,
            IPluginCallbackFunctionListener responseListener,
            IntByReference callId);

    /**
     * Aufrufen der generellen Plugin-Callfunktion
     * @param sPluginName               <i>Korrespondierendes Plugin</i>
     * @param sPluginCustomFunction     <i>Korrespondierende Funktion im Plugin</i>
     * @param extendedParameters
     * @return                          <i>Return code</i>
     * @deprecated Nicht mehr verwenden
     */
    @Deprecated
    int callPluginCustomFunction(String sPluginName,
                                 String sPluginCustomFunction,
                                 Map<String, Object> extendedParameters);

    /**
     * Aufrufen der generellen SYNCHRONEN Plugin-Callfunktion
     * @param pluginName               <i>Korrespondierendes Plugin</i>
     * @param pluginCustomFunction     <i>Korrespondierende Funktion im Plugin</i>
     * @param data
     * @param result
     * @return                          <i>Return code</i>
     * @deprecated Nicht mehr verwenden
     */
    @Deprecated
    int callPluginCustomFunctionSynchron(String pluginName,
                                 String pluginCustomFunction,
                                 Map<String, Object> data,
                                 MultiHashMap<String, Object> result);

    /**
     * Aufrufen der generellen ASYNCHRONEN Plugin-Callfunktion
     * @param handler                  <i>Objekt, wo die Features hinterlegt sind</i>
     * @param requestId
     * @return                          <i>Return code</i>
     * @deprecated Nicht mehr verwenden
     */
    @Deprecated
    int callPluginCustomFunctionAsyncReturn(final CustomFunctionCallbackHandler handler, StringBuffer requestId);

    /**
     * Release the hostAction taken from callPluginCustomFunctionAsyncReturn
     */
    void releaseSerialProcessing();

}
