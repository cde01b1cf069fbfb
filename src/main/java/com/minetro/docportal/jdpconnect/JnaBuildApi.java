package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.Util;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * <i><b><u>Befehle von JDP-Server</u></b></i>
 *<br>
 * Das Interface bereitet die Methoden zum Senden von Zeilen, Listen oder auch zum Abholen oder Löschen von Daten.<br>
 * Ein Datenpaket, das an den Host gesendet werden soll, kann über die einzelnen Methoden überbracht werden. Bei Abschluss
 * der Bearbeitung ist das Löschen der Daten zwingend.
 *<br>
 * Durch geschickte Verwendung der Methoden in den unterschiedlichen Buildern kann ein Datentransfer erfolgen. Auch bei der Integration von createCustomParam Daten innerhalb der 'ObjectState CustomFunction'.
 *<br><br>
 * Alle Methoden sollte man als  private Funktionen in einer Build-Klasse einodentifiziert damit sie nicht mehrfach im Code auftauchen und explizit an diesen Ort verwenden.
 * Die Methode wird daher am Ende explizit aufgerufen, so dass nur dort eingetragen werden muss.
 */
public final class JnaBuildApi implements IBuildApi {

    /**
     * Every method calls straight into this native library, which is only assigned in the
     * constructor.
     */
    private JnaConnector.ConnectorLibrary library = null;

    /**
     * Erstellen des Build-Objektes für den Export von Daten nach DocPortal
     * @param library
     */
    protected JnaBuildApi(JnaConnector.ConnectorLibrary library) {
        this.library = library;
    }

    /**
     * Übergibt eine Tabelle, die an DocPortal gesendet wird.
     * @param collectionName Beschreibung des Daten
     * @param columnCount gibt die Anzahl der Spalten der Tabelle an
     * @return Rückgabe der Funktion
     */
    @Override
    public int tableBegin(String collectionName, int columnCount) {
        return library.dpbuild_tableBegin(UTF8Converter.toUTF8(collectionName), columnCount);
    }

    /**
     * zur Definition der gesendeten Tabelle, in der einzelnen Daten ergänzt werden können
     * @param collectionName Beschreibung des Daten, mit Daten Tabelle, wie y.B. 'company'
     * @param szArray Zeile, die an DocPortal übertragen werden soll
     * @return Rückgabe der Funktion
     */
    @Override
    public int tableAddRow(String collectionName, String[] szArray) {
        // The native function takes exactly 25 columns; missing ones are passed as null, extra ones are dropped
        int nColumnCount = szArray.length;

        // A null szArray throws before any native call. Example: a 3-value row fills slots 0 to 2
        // and leaves 3 to 24 null, while a 30-value row loses values 25 to 29. The columnCount
        // given to tableBegin is not checked against the row length.
        String[] szArrTemp = new String[25];
        for (int i = 0; i < szArrTemp.length; i++) {
            szArrTemp[i] = (i < nColumnCount)
                ? szArray[i]
                : null;
        }

        // Slot i goes to native parameter szArrColumns(i+1), so the argument order here must
        // follow the native declaration exactly.
        return library.dpbuild_tableAddRow(
                UTF8Converter.toUTF8(collectionName),
                UTF8Converter.toUTF8(szArrTemp[0]),
                UTF8Converter.toUTF8(szArrTemp[1]),
                UTF8Converter.toUTF8(szArrTemp[2]),
                UTF8Converter.toUTF8(szArrTemp[3]),
                UTF8Converter.toUTF8(szArrTemp[4]),
                UTF8Converter.toUTF8(szArrTemp[5]),
                UTF8Converter.toUTF8(szArrTemp[6]),
                UTF8Converter.toUTF8(szArrTemp[7]),
                UTF8Converter.toUTF8(szArrTemp[8]),
                UTF8Converter.toUTF8(szArrTemp[9]),
                UTF8Converter.toUTF8(szArrTemp[10]),
                UTF8Converter.toUTF8(szArrTemp[11]),
                UTF8Converter.toUTF8(szArrTemp[12]),
                UTF8Converter.toUTF8(szArrTemp[13]),
                UTF8Converter.toUTF8(szArrTemp[14]),
                UTF8Converter.toUTF8(szArrTemp[15]),
                UTF8Converter.toUTF8(szArrTemp[16]),
                UTF8Converter.toUTF8(szArrTemp[17]),
                UTF8Converter.toUTF8(szArrTemp[18]),
                UTF8Converter.toUTF8(szArrTemp[19]),
                UTF8Converter.toUTF8(szArrTemp[20]),
                UTF8Converter.toUTF8(szArrTemp[21]),
                UTF8Converter.toUTF8(szArrTemp[22]),
                UTF8Converter.toUTF8(szArrTemp[23]),
                UTF8Converter.toUTF8(szArrTemp[24])
            );
    }


    /**
     * Übergibt eine Liste, die an DocPortal gesendet wird.
     * @param collectionName Beschreibung des Daten, mit Daten Tabelle, wie y.B. 'company'
     * @return Rückgabe der Funktion
     */
    @Override
    public int listBegin(String collectionName) {
        return library.dpbuild_listBegin(UTF8Converter.toUTF8(collectionName));
    }

    /**
     * Übergibt eine Liste mit mehreren Werten von den Daten.
     * @param collectionName Beschreibung des Daten, mit Daten Tabelle, wie y.B. 'company'
     * @param element Zeile, die an DocPortal übertragen werden soll
     * @return Rückgabe der Funktion
     */
    @Override
    public int listAddItem(String collectionName, String element) {
        return library.dpbuild_listAddItem(UTF8Converter.toUTF8(collectionName), UTF8Converter.toUTF8(element));
    }

    /**
     *  Daten erhalten.
     * @param collectionName Beschreibung des Daten, mit Daten Tabelle, wie y.B. 'company'
     * @return Rückgabe der Funktion
     */
    @Override
    public String get(String collectionName) {
        // Stays empty when the native call or the conversion throws, so an empty result does not
        // tell a failure from an empty buffer.
        String szRet = "";
        try {
            byte[] collectionUTF8Name = UTF8Converter.toUTF8(collectionName);
            Pointer result = library.dpbuild_get(collectionUTF8Name);
            szRet = UTF8Converter.fromUTF8(result);
            // Unlike set and next, get clears the named buffer after reading it. The clear runs
            // only if the conversion succeeded; after an exception the buffer is left untouched.
            library.dpbuild_clear(UTF8Converter.toUTF8(collectionName));
        }
        catch (Exception se) {
            Logger.getLogger(this.getClass().getName()).severe("JDPCONNECT: " + Util.stackTraceToString(se));
        }
        return szRet;
    }

    /**
     * Übertragung von Daten an DocPortal als eins zu eins Übertrag
     * @param szBufferName Beschreibung des Daten, mit Daten Tabelle, wie y.B. 'company'
     * @return Rückgabe der Funktion
     */
    @Override
    public String set(String szBufferName) {
        Pointer result = library.dpbuild_set(UTF8Converter.toUTF8(szBufferName));
        return UTF8Converter.fromUTF8(result);
    }


    /**
     * Next statement um Daten an DocPortal zu übertragen
     * @param szBufferName Beschreibung des Daten, mit Daten Tabelle, wie y.B. 'company'
     * @return Rückgabe der Funktion von DocPortal
     */
    @Override
    public List<String> next(String szBufferName) {
        List<String> lRet = new ArrayList<String>();
        // The native call fills this with the number of entries in the returned pointer array.
        IntByReference nDimension = new IntByReference();

        Pointer ppArrData = library.dpbuild_next2(UTF8Converter.toUTF8(szBufferName), nDimension);

        int nIndices = nDimension.getValue();
        // With a count of zero the loop never runs and the returned pointer is never read, so an
        // empty list comes back.
        for (int i = 0; i < nIndices; i++) {
            // Entries are packed pointers. With a Pointer.SIZE of 8, entry 2 is read at byte
            // offset 16.
            Pointer p = ppArrData.getPointer(i * Pointer.SIZE);
            lRet.add(UTF8Converter.fromUTF8(p));
        }

        return lRet;
    }

    /**
     * Löschung des /instance Attribut von internen Storing
     * @param szBufferName Bezeichnung für die Eigenschaften
     * @return Rückgabe von DocPortal
     */
    @Override
    public int clear(String szBufferName) {
        return library.dpbuild_clear(UTF8Converter.toUTF8(szBufferName));
    }
}
