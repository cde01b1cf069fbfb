package com.minetro.docportal.jdpconnect;

/**
 * Factory zum Erzeugen von JDPConnector Instanzen
 */
public final class ConnectorFactory {
    /**
     * @param connectorPath Dateipfad zur Connector-Bibliothek
     * @return Instanz von IConnector, wenn fehl geschlagen ist die Exception gesetzt
     * @throws com.minetro.docportal.jdpconnect.ConnectorException wenn beim instanzieren ein Fehler aufgetreten ist so wird eine Exception geworfen
     */
    public static IConnector createConnector(String connectorPath) throws ConnectorException {
        // Each call creates a new JnaConnector, and no instance is cached.
        return new JnaConnector(connectorPath);
    }

    /**
     * Instanziert den cgmdpConnector ohne expliziten Pfad
     * @return Instanz von IConnector, wenn fehl geschlagen ist die Exception gesetzt
     * @throws com.minetro.docportal.jdpconnect.ConnectorException wenn beim instanzieren ein Fehler aufgetreten ist so wird eine Exception geworfen
     */
    public static IConnector createConnector() throws ConnectorException {
        // Like the overload above, this creates a new connector on every call, just without an
        // explicit library path.
        return new JnaConnector();
    }
}
