package com.minetro.docportal.jdpconnect;

/**
 * Each flag is a distinct bit and can be combined with OR. For example, FLAG_EXTERN_ASYNC |
 * FLAG_ENABLE_POLLING = 0x01 | 0x40 = 0x41.
 */
public class DpInitFlags extends AbstractFlags {

    /**
     * Keine Flags
     */
    public static final int NO_DP_INIT_FLAGS = 0x00;
    /**
     * Flag für den Async Extern Modus
     */
    public static final int FLAG_EXTERN_ASYNC = 0x01;

    /**
     * Flag für den Slave Modus
     */
    public static final int FLAG_EXTERN_SLAVE = 0x02;

    /**
     * Flag für den Stealth Modus
     */
    public static final int FLAG_INTERN_STEALTH = 0x04;

    /**
     * Flag um beim Start des DP Connect auf bereits init Objekte zu prüfen.
     * Ist bereits ein HostObjekt init so wird das Bit zurück gesetzt.
     */
    public static final int FLAG_INTERN_QUEUEDCONNECT = 0x08;
    /**
     * Flag setzen, wenn HostManager nicht hochgefahren ist oder nicht am Host ist.
     * DP Connect soll dann auf diesen warten.
     * Nur implementiert für den InternModus
     */
    public static final int FLAG_INTERN_WAIT_FOREVER = 0x10;

    /**
     * Flag wenn nach Init die Registrypfade gelöscht werden sollen
     */
    public static final int FLAG_DELETE_REGISTRY_PATHES = 0x20;

    /**
     * Flag setzen, wenn der HostWrapper die JNA Binary "polled"
     */
    public static final int FLAG_ENABLE_POLLING = 0x40;

    /**
     * Customparam nicht entfernen
     */
    public final static int FLAG_DISABLE_CUSTOMPARAM_CLEANUP = 0x80;

    /**
     * Übertragung der Parameter von einem CustomFunctionAufruf
     * erfolgt in einem Schritt statt über mehrere Transaktionen
     */
    public static final int FLAG_CUSTOM_ALL_AT_ONCE = 0x100;

    /**
     * Hostaction als JSON übertragen
     */
    public static final int FLAG_HOSTACTION_AS_JSON = 0x200;


    /**
     * Flag um das Setzten des Userfunction Timeouts zu verhindern
     */
    public static final int FLAG_DISABLE_DEFAULT_USERFUNCTION_TIMEOUT = 0x0400;


    /**
     * No flag is set here, and the starting state is whatever AbstractFlags sets up.
     */
    public DpInitFlags()
    {
        super();        
    }
}
