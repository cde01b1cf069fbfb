package com.minetro.docportal.jdpconnect;

/**
 * <i><b><u>Verwaltung von Access Daten</u></b></i>
 * <br>
 * Interface für die Plugin Funktionsfamilie fuer den Host.
 *<br><br>
 * <b><i>Anwendung der Plugin Funktionsfamilie</i></b><br>
 * Exemplarisch erzeugt der Host ein Objekt eines Records der auf DocPortal Seite unter dem Pfad abgelegt wird und Host
 * speichert alle notwendige Objektinformation, die er benötigt um z.B. den Kontakt bzw. die Angaben später im Host zu integrieren.
 * Angenommen in DocPortal existiert ein Objekt, welches auf dem HostId einer Fremdanwendung abgelegt ist, dann greift die Anwendung über
 * den Pfad darauf zu.
 *<br><br>
 * Der Pfad definiert sich wie folgt:
 * <ul>
 * <li><i><b>Name:/Hostspezifisch_ID/Category:</i></b>Array</li>
 * </ul>
 *  Beispiel: ich habe die Pflegedatei(KarteiObjekt) in jdp importiert, die eine HostInformationUUID = 00000000000 11 bekommt.
 *  Dadurch wird der Objectpfad festgelegt: 00000000000 11/BSE.
 *  <br>
 *  Nachfolgend sind wiefolgt zu übersetzen:
 *<br>
 *<ul>
 *<li><i>'String name'</i> => Name eines Objektes im DocPortal</li>
 *<li><i>'String hostSpezifischeId '</i> => wird über HostID ermöglicht und ist abhänging von der Integration</li>
 *<li><i>'String category'</i> => Für die Anwendung da die Nachbildung vom DocPortal entspricht und auf Ordnerlevel verzichtbar ist</li>
 *<li><i>'Object'</i> =>  vorher als Host-Object zu übertragen</li>
 *</ul>
 * @see com.minetro.docportal.jdpconnect.ObjectstateObject
 */
public interface IServerPlugin {


    /**
     * Ermittelt das übergeordnete Objekt
     *
     * @param object für das Hostsystem das 'ObjectstateObject'
     * @return übergeordnetes Objekt als 'ObjectstateObject'
     * @see com.minetro.docportal.jdpconnect.ObjectstateObject
     */
    ObjectstateObject getParent(ObjectstateObject object);
    
    /**
     * Methode für den Zugriff von Host nach DocPortal welches einem bestimmten Host abgelegt wurde
     * @param category    für das Hostsystem Kategorie Zweck des Objektes,
     * @param name für einen Pfad innerhalb der Kategorie/Element for an object in association with the category
     * @param hostId Host-spezifische Id
     * @return Host-Objekt als 'ObjectstateObject' der entnommen wurde
     * @see com.minetro.docportal.jdpconnect.ObjectstateObject
     */
    ObjectstateObject getObject(String category, String name, String hostId);

}
