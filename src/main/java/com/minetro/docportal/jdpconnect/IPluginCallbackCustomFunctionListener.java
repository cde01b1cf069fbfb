package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.MultiHashMap;

/**
 * <i><b>HostActions Custom-Funktion</b></i><br>
 * Hier werden Host-Callback-Rückgabe werden hier direkt interpretiert und vom Host wird ein ObjectStateObject zurückgeliefert, dass
 * des in der Customfunction generiert wurde.
 *<br><br>
 * Die Daten stehen durch den Parameter data zur Verfügung:<br><br>
 *
 * <i><b>MultiHashMap data</b></i>
 * <br>        Beinhaltet alle Callback-Daten für eine Custom-Funktion die auf DocPortal-Seite ausgeführt worden ist.
 *
 * <i><b>int resultCode</b></i>
 * <br>        Ergebniscode der Plugin-Funktion<br>
 * <i><b>String result</b></i>
 * <br>        Rückgabe aus der Host action Custom-Funktion
 */
public interface IPluginCallbackCustomFunctionListener extends IGenericCustomfunctionCallbackListener<MultiHashMap<String, Object>>
{
    /**
     *<i><b>HostActions Custom-Funktion</b></i>
     *<br>
     * Das zurückgelieferte Ergebnis wird direkt interpretiert und vom Host wird ein ObjectStateObject zurückgeliefert, dass
     * des in der Customfunction generiert wurde.
     * @param  data  HashMap mit der beschriebenen Daten
     * @param  resultCode    Spiegel des Fehlercodens
     * @param  result		Rückgabe aus der Custom-Funktion
     */
    @Override
    void pluginCallbackCustomFunctionReceived(MultiHashMap<String, Object> data, int resultCode, String result);
}
