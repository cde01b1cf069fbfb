package com.minetro.docportal.jdpconnect;

/**
 * <i><b><u>Interface IInitApi zur Initialisierung des jdpwrappers</u></b></i>
 *<br>
 * Für die Initialisierung und Bedienung des jdpwrappers sind verschiedene Methoden notwendige.
 * Mit den bein Instanzierung des jdpwrappers wird als Instanz der <i>IInitApi</i>-Klasse zurückgeliefert.<br>
 * Dieses Interface ist für die Ausgabe der Methoden aus jdpconnect und Installation des jdpwrappers zuständig.
 *<br><br>
 * <i><b>Befehle von Wrapper an DocPortal</b></i><br>
 * Vom Wrapper werden verschiedene Daten an das DocPortal hin gesendet, die beim Ausführen unterschiedlichen Methoden zur Verfügung stehen oder notwendig sind.
 * Vom jdpwrapper werden zumindest folgende Daten an das DocPortal hin gesendet:<br><br>
 *<ul>
 * <li><i><b>ObjectState</b></i>: der Datentransfer von JDP-Host zu DocPortal</li>
 * <li><i><b>CustomFunction</b></i>: Funktion, die der Host dem JDP zur Verfügung stellt oder Callback-Daten von Host an JDP-Server</li>
 * <li><i><b>HostActoinaObject</b></i>: Objekt-Definition für Action, die in JDP-Server-Seite ausgeführt werden sollen</li>
 * <li><i><b>Channels</b></i>: Kanaldefinitionen, über die der Datentransfer vom Host an JDP stattfindet.</li>
 * <li><i><b>PropertyDefinition</b></i>: Eigenschaftsdefinition, die zur Zuordnung von Daten innerhalb DocPortal notwendig sind</li>
 * <li><i><b>Objekte, Verknüpfungen</b></i>: Technischer Beschreibung des Host und Interpretation des angelieferten Objekte</li>
 * <li><i><b>Grundeinstellungen</b></i>: Weitere Grundeinstellungen können vom Host an jdpwrapper übertragen werden, wie z.B. default Mapping oder default Operator etc. </li>
 *</ul>
 * Die Methoden die von Seiten des Wrapper an DocPortal gesendet werden können, werden im IInitApi interface abgebildet.<br><br>
 *<b>Weitere Informationen</b>
 * <br>
 * <table  border=\"0\">
 *<tr><td><b><i>Instanzierung des jdpwrapper</i></b></td><td>:</td><td><a href="AbstractConnector.html">AbstractConnector klasse</a></td></tr>
 *</table>
 *@see AbstractConnector
 *@see IStateApi
 *@see ICustomfunctionApi
 *@see IBuildApi
 *@see IHelperApi
 *
 */
public interface IInitApi {
    /**
     * Flags-Objekt wird für die Initialisierung generiert und über die <i>start())-Methode</i> an den jdpwrapper übertragen.
     */
    DpInitFlags INIT_FLAGS = new DpInitFlags();

    /**
     * Funktion übergibt Konfigurationspfad an den jdpwrapper. Diese ist notwendig für diese Konfiguration und Initialisierung.
     * @param ConfigPath übergibt den absoluten Pfad zur Konfiguration des jdpwrapper an DocPortal
     * @return Rückgabe zurück vom jdpwrapper
     */
    int start(String ConfigPath);

    /**
     * Funktion übergibt Konfigurationspfad an den jdpwrapper. Diese ist notwendig für diese Konfiguration und Initialisierung.
     * @param ConfigPath übergibt den absoluten Pfad zur Konfiguration des jdpwrapper an DocPortal
     * @param key zusätzlicher Parameter für den Start
     * @return Rückgabe zurück vom jdpwrapper
     */
    int start(String ConfigPath, String key);

    /**
     * Es wird ein Listener registriert um zu erfahren, ob die Initialisierung abgeschlossen wurde oder nicht.
     *
     *
     *@param  listener  The feature to be added to the InitDoneListener
     */
    void addInitDoneListener(IInitDoneListener listener);

    /**
     * Entfernt DocPortal Listener für die Initialisierung
     *
     *@param  listener  Der DocPortal Listener
     */
    void removeInitDoneListener(IInitDoneListener listener);

    /**
     * Funktion zur Übertragung eines Datenbankverzeichnis an die internal Datenbank innerhalb DocPortal
     *<br>
     * Die Dateitypen sind definiert:"DPInfo", "WorkflowPlugin"
     * @param alias beschreibung der Database (file.dbname), z.B. DBPlugin etc.
     * @param type definierte Dateitypen:"DPInfo", "WorkflowPlugin"
     * @param filePath Pfad zum File Register
     * @return Rückgabe zurück vom jdpwrapper
     */
    int setDbPath(String alias, String type, String filePath);

    /**
     * Senden allgemeine Host-informationen an das DocPortal
     * @param szKey der Schlüssel
     * @param szValue Definition des Host
     * @return Rückgabe zurück vom jdpwrapper
     */
    int setHostinformation(String szKey, String szValue);

    /**
     * Sendet an die DocPortal welche HostAction Objekte vom Host unterstützt werden.
     * @param szNameObject Definition für Host action Objekt, die an DocPortal gesendet wird
     * @return Rückgabe zurück vom jdpwrapper
     */
    int setSupportedHostactionObject(String szNameObject);

    /**
     * Sendet an die DocPortal, welche HostAction Objekte vom Host unterstützt werden.
     * @param szNameObject Definition für Host action Objekt, die vom Host unterstützt wird
     * @param szStateObject Definition für Host action State Objekt, die vom Host unterstützt wird
     * @return Rückgabe zurück vom jdpwrapper
     */
    int setSupportedHostactionObjectState(String szNameObject, String szStateObject);
    /**
     * Sendet an die DocPortal, welche HostAction Objekte vom Host unterstützt werden.
     * @param szNameObject Definition für Host action Objekt, die vom Host unterstützt wird
     * @param szStateObject Definition für Host action Property, handelt es sich um die ID oder Indexnummer
     * @return Rückgabe zurück vom jdpwrapper
     */
    int setSupportedHostactionProperty(String szNameObject, String szStateObject);

    /**
     * Funktion zur Übertragung von Flags an das DocPortal die zwischen Host und JDP ausgetauscht werden.<br>
     * Die Flags können über folgende Methode an DocPortal gesendet werden.
     * @param szNameObject Definition für Host action Property, handelt es sich um die ID oder Indexnummer
     * @param nFlags Einstellung des Flag
     * @return Rückgabe zurück vom jdpwrapper
     */
    int setObjectstateFlags(String szNameObject, int nFlags);
    /**
     * Funktion weist DocPortal auf Flags, die zwischen Host Property und JDP ausgetauscht werden und bestimmte Funktionalitäten besitzen.<br>
     * Die Flags können über folgende Methode an DocPortal gesendet werden.
     * @param szNameObject Definition für Host action Property, handelt es sich um die ID oder Indexnummer
     * @param szStateObject Definition Host action State Objekt, die vom Host unterstützt wird
     * @param nFlags Einstellung des Flag
     * @return Rückgabe zurück vom jdpwrapper
     */
    int setObjectstatePropertyFlags(String szNameObject, String szStateObject, int nFlags);

    /**
     *
     *Abwarten von Host-Action und DocPortal Nachrichten
     */
    void enterMsgLoop();

    /**
     * Abschlussfunktion für die Initialisierung.
     * @return Rückgabe zurück vom jdpwrapper
     */
    int done();

    /**
     * Gibt an, ob die Initialisierung abgeschlossen ist.
     * @return Kennzeichnen ob initialisierung abgeschlossen ist
     */
    boolean isInitDone();

    /**
     * Rückgabe aus der Initialisierung.
     * @return Zurückgeliefert wird die Host ID.
     */
    int getHostId();

    /**
     * Sendet die Flags an das DocPortal
     * @param iFlags die zu setzenden Flags
     * @return Rückgabe zurück vom jdpwrapper
     */
    int setFlags(int iFlags);

    /**
     * Sendet die Flags an das DocPortal
     * @param initflag die zu setzenden Flags
     * @return Rückgabe zurück vom jdpwrapper
     */
    int setFlags(DpInitFlags initflag);

    /**
     * Sendet Shutdown von Host an DocPortal
     * @return Rückgabe zurück vom jdpwrapper
     */
    int hostShutdown();

}
