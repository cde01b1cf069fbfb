package com.minetro.docportal.jdpconnect;

/**
 * <i><b>Plugin-Callback-Funktionen</b></i><br>
 * Von DocPortal, im Rahmen der Installation, werden Host-Funktionen direkt aufgeören und über die zurückgelieferte ObjectStateObjekte kann
 * der Host darauf reagieren.<br><br>
 *
 * Die Daten stehen durch den Parameter data zur Verfügung:<br><br>
 *
 * <i><b>int callId</b></i>
 * <br>        Index nummer der Methode, die in Plugin -aufgerufen wurde<br>
 * <i><b>int resultCode</b></i>
 * <br>        Ergebniscode der Plugin-Funktion<br>
 * <i><b>String message</b></i>
 * <br>        Meldungsbeschreibung<br>
 * <i><b>String outValue1 ... outValue6</b></i>
 * <br>        Rückgabewerte aus der Plugin-Funktion<br>
 *
 */
public interface IPluginCallbackFunctionListener
{
    /**
     * Abarbeitung von plugin-funtionen von DocPortal-Seite aus
     * @param  callId  Indexnummer der Methode, die in Plugin -aufgerufen wurde
     * @param  resultCode    Ergebniscode der Plugin-Funktion
     * @param  message		Meldungsbeschreibung
     * @param  outValue1		outValue1
     * @param  outValue2      outValue2
     * @param  outValue3        outValue3
     * @param  outValue4		outValue4
     * @param  outValue5		outValue5
     * @param  outValue6		outValue6
     */
    void pluginCallbackFunctionReceived(int callId, int resultCode, String message, String outValue1, String outValue2, String outValue3, String outValue4, String outValue5, String outValue6);
}
