package com.minetro.docportal.jdpconnect;

/**
 * Dieses Interface muss in der Anwendung implementiert werden,mit dem auf Abschluss bzw. finalisieren
 * der Initialisierung reagiert werden kann. Dazu muss die 'IInitDoneListener '-Methode
 * implementiert werden.
 * @see IInitApi
 */
public interface IInitDoneListener {

    /**
     * Nach der initialisierung geht es um das reagieren auf die Initialisierung.
     * Diese Methode muss in der Anwendung mit Implementierung durchgeführt werden.
     * (z.B. Connectorreload)
     */
    void initDone();

}
