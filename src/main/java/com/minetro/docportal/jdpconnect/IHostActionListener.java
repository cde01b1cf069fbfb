package com.minetro.docportal.jdpconnect;

/**
 * <i><b><u>Listener für HostActions</u></b></i>
 *<br>
 * Nachdem die HostAction in DocPortal ihre Bearbeitung abgeschlossen hat, wird die jeweilige  HostAction  zurückgeliefert.<br>
 * Mit Implementierung dieses Interfaces kann man einen aktiven Zugriff auf diese 'ObjectstateObject' bekommen.
 *<br><br>
 * Die Daten stehen durch den Parameter objectState zur Verfügung:<br><br>
 * <i><b>HostActionId</b></i><br>Die von JDP vergebene Id<br><br>
 * <i><b>HostActionObject</b></i>
 *<br>Bezeichnung des HostActions-Objekte, z.B. "WorkflowHostActionObject"<br>
 *<i><b>HostActionObjectState</b></i>
 *<br>Bezeichnung des Ereignis auf dem HostActions-Objekte, z.B. "ExternalObjectImport"<br>
 *<i><b>getHostInformationUUID</b></i>
 *<br>Beziehung zwischen dem Objekt- auf der Host-Seite und dem HostActions-Objekt in JDP<br>
 *<i><b>ObjectstateObjectParent</b></i>
 *<br>Übergeordnete Objekt eines Objektes<br>
 *<i><b>getHostActionProperties</b></i>
 *<br>ist die Liste von Schlüssel-/Wert-Paaren für die HostActions-Objekt. Exemplarisch:<br>
 *<table  border=\"0\">
 *<tr><td nowrap><i>RefreshAction</i></td><td>=<td/><td nowrap>HRELOAD</td></tr>
 *<tr><td nowrap><i>AuthVersion_Key_Map</i></td><td>=<td/><td nowrap>71</td></tr>
 *<tr><td nowrap><i>UserId</i></td><td>=<td/><td nowrap>1101</td></tr>
 *<tr><td nowrap><i>AppName</i></td><td>=<td/><td nowrap>JDPQTAdmin.exe</td></tr>
 *</table>
 */
public interface IHostActionListener {

    /**
     * Zurückgeliefert wird das 'ObjectstateObject', das abgearbeitet wurde und der Host soll darauf reagieren
     * @param objectState   die Objekt mit den abgearbeiteten Daten, Parameter und Properties des jeweiligen HostAction-Objektes
     * @see ObjectstateObject
     */
    void hostActionReceived(ObjectstateObject objectState);
}
