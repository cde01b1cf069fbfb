package com.minetro.docportal.jdpconnect;

public class DpReturnCode {

    /**
     * Kein Fehler
     */
    public static final int DP_NO_ERROR = 0;
    /**
     * interner Fehler
     */
    public static final int DP_ERROR = -1;

    public static final int DP_ALREADY_INITIALIZED = -2;
    /**
     * Fehler bei Kommunikation mit Host
     */
    public static final int DP_HOSTAPI_ERROR = -3;
    /**
     * Fehlender Eintrag in Registry
     */
    public static final int DP_MISSING_PATH = -4;

    /**
     * Name nicht dem Host bekannt
     */
    public static final int DP_OBJECT_NAME_UNKNOWN = -5;

    /**
     * StateID nicht dem Host bekannt
     */
    public static final int DP_OBJECT_STATEID_UNKNOWN = -6;

    /**
     * Fehler Userfunction Plugin nicht im Host bekannt
     */
    public static final int DP_USER_FUNCTION_PLUGIN_UNKNOWN = -7;

    /**
     * Userfunction nicht bekannt
     */
    public static final int DP_USER_FUNCTION_UNKNOWN = -8;

    /**
     * Functionsparameter überschreiten die maximale Länge
     * oder Userfehler oder Fehler im Plugin
     */
    public static final int DP_USER_FUNCTION_ERROR = -9;

    /**
     * Plugin konnte nicht geladen werden
     */
    public static final int DP_USER_FUNCTION_COULDNT_LOAD = -10;

    /**
     * Plugin antwortet nicht... keine Antwort über defineAnswer
     */
    public static final int DP_USER_FUNCTION_TIMEOUT = -11;

    /**
     * Host Parameter DisableUserFunctions gesetzt
     */
    public static final int DP_USER_FUNCTION_DISABLED = -12;

    /**
     * Fehler beim Registryeintrag
     */
    public static final int DP_HOSTREGISTRY_FAILED = -13;

    /**
     * Komponente nicht am Server gestartet -das Plugin kann nicht
     * mit dem Host kommunizieren.
     */
    public static final int DP_PLUGIN_ERROR = -14;

    /**
     * Fehler bei der Initialisierung des Systems
     */
    public static final int DP_PLUGIN_INIT_ERROR = -15;

    /**
     * Wenn die Plugininit noch nicht gemeldet wurde
     */
    public static final int DP_NOT_YET_INITIALIZED = -16;

    /**
     * Initialisierung fehlgeschlagen
     */
    public static final int DP_INIT_FAILED = -17;

    /**
     * Dieser Wert wird gesetzt , wenn der Server auf ein bestimmten Aufruf
     * nicht Antworten kann.
     */
    public static final int DP_SERVER_DONT_ANSWER = -18;

    /**
     * Dieser Wert wird gesetzt , wenn der Server nicht unseren Aufrufen
     * Antworten kann, da der Server oder der hostmanager nicht gestartet ist.
     */
    public static final int DP_SERVER_NOT_RUNNING = -19;

    /**
     * Connector init aborted....
     */
    public static final int DP_CONNECTOR_INIT_ABORT = -20;

    /**
     * Versuch eine Unbekannte Collection zu lesen
     * Folgende Fehler beziehen sich nur auf den Umgang mit Collections
     */
    public static final int DP_COLLECTION_UNKNOWN = -21;

    /**
     * Collection ist von anderem Typ (List oder Table) als gefordert
     */
    public static final int DP_COLLECTION_WRONG_TYPE = -22;

    /**
     * Falsche Anzahl der Einträge in der Collection
     */
    public static final int DP_COLLECTION_WRONG_ENTRY_COUNT = -23;

    public static final int DP_INVALID_VALUE = -24;

    /**
     * trying to initialize an already initialized property
     */
    public static final int DP_ALREADY_INIT = -25;

    /**
     * Problem while prefetching
     */
    public static final int DP_PREFETCH_FAILED = -26;

    public static final int DP_CUSTOMFUNCTION_COULDNT_LOAD = -27;
    public static final int DP_CUSTOMFUNCTION_UNKNOWN = -28;

    public final static int DP_CUSTOMFUNCTION_RECEIVER_UNKNOWN = -29;
    public final static int DP_CUSTOMFUNCTION_MISSING_RETURN_VAUE = -30;

    /**
     * Interner Timeout
     */
    public static final int DP_TIMEOUT = -31;


    /**
     * Es liegt keine Hostaction vor ...
     */
    public static final int DP_NO_PENDING_HOSTACTION = -32;

    /**
     * Es sind keine weitere Elemente mehr in der Collection vorhanden
     */
    public static final int DP_NO_MORE_ELEMENTS = -33;

    /**
     * der ausgewählte Customparameter ist nicht bekannt
     */
    public static final int DP_CUSTOMPARAM_UNKNOWN = -34;

    /**
     * Es liegt kein pending Customfunktionsresult vor
     */
    public final static int DP_NO_PENDING_CUSTOMFUNCTIONRESULT = -35;

    /**
     * no columns set
     */
    public final static int DP_COLLECTION_NO_COLUMNS = -36;

    /**
     * Customparam already set
     */
    public final static int DP_CUSTOMPARAM_ALREADY_EXISTS = -37;

    /**
     * Is generated, when an incoming string cannot be parsed
     */
    public final static int DP_JSON_PARSE_ERROR = -38;

    /**
     * if attribute host is missing
     */
    public final static int DP_HOST_IS_MISSING = -39;

    /**
     * if given system role is unknown
     */
    public final static int DP_HOST_SYSTEMROLE_UNKNOWN = -40;


    /**
     * Shutdown of Host in progress
     */
    public final static int DP_SHUTDOWN_IN_PROGRESS = -41;

    /**
     * no valid local path
     */
    public final static int DP_PREFETCH_FAILED_WRONG_LOCALPATH = -42;



    // gespiegelt vom Plugin

    public static final int DP_COLLECTION_EXTEND_ROW = 1;
    public static final int DP_MISSING_MANDATORY_PLUGIN = -998;
    public static final int DP_ACCESS_DENIED = -999;





}
