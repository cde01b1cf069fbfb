package com.minetro.docportal.jdpconnect;

/**
 * Fehler beim Laden oder Ansprechen der Connector-Bibliothek
 */
public class ConnectorException extends Exception {

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
