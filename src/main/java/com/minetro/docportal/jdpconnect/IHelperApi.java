package com.minetro.docportal.jdpconnect;

/**
 * Infterface der Helper-Funktionalität aus jdpconnect bereit, die im Zusammenhang mit dem jdpwrapper verwendet werden können.
 *<br><br>
 * <b><i>jdpwrapper</i></b><br>
 * Für einen ausführlichen Beschreibung des jdpwrappers schauen Sie bitte in dokumentation zum  <a href="./package-summary.html">jdpwrapper package</a>.
 *@see AbstractConnector
 *@see IInitApi
 *@see IStateApi
 *@see ICustomfunctionApi
 *@see IBuildApi
 */
public interface IHelperApi {

    /**
     * Enum zur setuerung des Loggings
     */
    enum LOGLEVEL {
        VERBOSE ,
        NORMAL ,
        CRITICAL ,
        ERROR ,
        TIMING ,
        SQLSTATEMENT ,
        LOG_INTERNAL ,
        USER_INTERACTION ,
        INTERNAL_QT_DEBUG ,
        INTERNAL_QT_WARNING ,
        INTERNAL_QT_CRITICAL ,
        INTERNAL_QT_FATAL ,
        INTERNAL_LOGGER_SHUTDOWN;
    }

    /**
     * Interface-method zur Behandlung von Log-Meldungen beim Aufruf von logMessage.
     * @param where Ort, der den Logeintrag produziert
     * @param functionName fuktion, die den Logeintrag produziert
     * @param loglevel eins der definierten loglevels
     * @param message Text des Logeintrags
     */
    void logMessage(String where, String functionName, LOGLEVEL loglevel, String message);

    /**
     * Gibt den Zeitstempel des Builds der verwendeten connector.dll ueber den jdpconnect wrapper zurueck
     * @return Zeitstempel des Builds
     */
    String getConnectorBuildTime();

    /**
     * Gibt die Revision des Builds der verwendeten connector.dll ueber den jdpconnect wrapper zurueck
     * @return Revision des Builds
     */
    String getConnectorBuildRevision();

    /**
     * Gibt der Zeitstempel des verwendeten jdpconnect wrappers zurueck
     * @return Zeitstempel des Builds
     */
    String getWrapperBuildTime();

    /**
     * Gibt die Revision des verwendeten jdpconnect wrapper
     * @return Revision des Builds
     */
    String getWrapperBuildRevision();
}
