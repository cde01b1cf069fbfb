/*
 * Parses pipe-separated collection text of the form TYPE|name|columnCount|count|content, or with
 * an extra header flag before content, into a LIST or TABLE. The type is read case-insensitively.
 * Rows in content are separated by ';' and cells by ','; each cell is percent-decoded as UTF-8.
 * currentElement and lastSeperatorIndex form a cursor that nextRow advances. If the flag is "N",
 * the first row becomes the column names.
 */
package com.minetro.docportal.jdpconnect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class DpCollection {

    enum DpCollectionType {UNDEFINED, LIST, TABLE}

    String name;
    DpCollectionType type;
    String errorString;
    int count;
    int columnCount;
    String contentString;
    /**
     * Set to 0 during parsing and not read by the code shown here.
     */
    int lastCapacity;
    private int currentElement;
    /**
     * Index of the ';' that ended the previous row, or -1 at the start; the next row begins right
     * after it.
     */
    private int lastSeperatorIndex;

    /**
     * nextRow returns this same list and clears it on every call, so callers must copy a row
     * before reading the next one, as the constructor does for columns.
     */
    ArrayList<String> slOut = new ArrayList<String>();
    ArrayList<String> columns = new ArrayList<String>();

    public DpCollection(String content) {
        this.contentString = "";
        this.toFront();
        this.type = DpCollectionType.UNDEFINED;
        this.errorString = "Not initialized";
        this.count = 0;
        this.columnCount = 0;
        // split drops trailing empty fields, so "LIST|n|1|0|" yields 4 parts and stays UNDEFINED
        // with "Not initialized". An unknown type word leaves the same state. Non-numeric counts
        // make parseInt throw out of the constructor.
        String[] sl = content.split("\\|");
        if (sl.length == 5 || sl.length == 6) {
            if (sl[0].compareToIgnoreCase("LIST") == 0) {
                this.type = DpCollectionType.LIST;
                this.errorString = "";
            } else if (sl[0].compareToIgnoreCase("TABLE") == 0) {
                this.type = DpCollectionType.TABLE;
                this.errorString = "";
            } else {
                return;
            }
            this.name = sl[1];
            this.columnCount = Integer.parseInt(sl[2]);
            if (this.columnCount < 0) {
                this.errorString = "wrong columncount";
                this.type = DpCollectionType.UNDEFINED;
                return;
            }
            this.count = Integer.parseInt(sl[3]);
            if (this.count < 0) {
                this.errorString = "wrong entry count";
                this.type = DpCollectionType.UNDEFINED;
                return;
            } else if (sl.length == 5) {
                this.contentString = sl[4];
                this.lastCapacity = 0;
            } else {
                String c = sl[4];
                this.contentString = sl[5];
                this.lastCapacity = 0;
                // Example: "TABLE|t|2|2|N|a,b;x%20y,z" reads header [a,b] and leaves one data row.
                // count includes the header row, because reading it through nextRow uses up one
                // element.
                if (c.equalsIgnoreCase("N")) {
                    try {
                        this.columns = new ArrayList<String>(nextRow());
                    } catch (Exception ignored) {

                    }
                }
            }
        }
    }

    /**
     * Resets the cursor and, when a header exists, skips it again so iteration starts at the first
     * data row.
     */
    public void toFront() {
        currentElement = 0;
        lastSeperatorIndex = -1;
        if (!this.columns.isEmpty()) {
            try {
                nextRow();

            } catch (Exception ignored) {

            }
        }
    }

    public boolean hasNext() {
        return currentElement < count;
    }

    public ArrayList<String> nextRow() throws IOException {
        slOut.clear();
        // Past the end or on an unparsed collection this returns the shared empty list; a row
        // whose cell count does not match also comes back empty but still uses up an element.
        if (currentElement >= count) return slOut;
        if (type == DpCollectionType.UNDEFINED) return slOut;
        return getTableRow(currentElement++);

    }

    String next() throws IOException {
        if (currentElement >= count) return "";
        if (type == DpCollectionType.UNDEFINED) return "";
        ArrayList<String> sl = nextRow();
        if (sl.size() > 0) return sl.get(0);
        return "";
    }

    public List<String> getColumns() {
        return this.columns;
    }

    ArrayList<String> getTableRow(int element) throws IOException {
        slOut.clear();
        String row = "";
        // In the example, the first row ends at the ';' at index 3, giving "a,b". The last row has
        // no ';', so lastSeperatorIndex becomes -1 again.
        int i = contentString.indexOf(';', lastSeperatorIndex + 1);
        if (i < 0) {
            row = contentString.substring(lastSeperatorIndex + 1);
        } else {
            row = contentString.substring(lastSeperatorIndex + 1, i);
        }
        lastSeperatorIndex = i;
        if (row.isEmpty()) return slOut;
        // A positive limit keeps trailing empty cells, so "a," gives two cells, "a" and "".
        String[] sl = row.split("\\,", row.length());
        if (sl.length != columnCount) return slOut;
        for (int j = 0; j < sl.length; j++) {
            slOut.add(decode(sl[j], "Utf-8"));

        }
        return slOut;
    }

    /**
     * Unlike URLDecoder, '+' stays a plus sign. A '%' that is not followed by two hex digits
     * throws IllegalArgumentException.
     */
    static String decode(String s, String enc) throws UnsupportedEncodingException {
        StringBuffer result = new StringBuffer(s.length());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '%') {
                out.reset();
                // Consecutive escapes are gathered into one byte run before decoding, so the
                // multi-byte sequence "%C3%A4" becomes one character instead of two broken ones.
                do {
                    if (i + 2 >= s.length()) {
                        throw new IllegalArgumentException("Incomplete trailing escape (%) pattern at " + i);
                    }
                    int d1 = Character.digit(s.charAt(i + 1), 16);
                    int d2 = Character.digit(s.charAt(i + 2), 16);
                    if (d1 == -1 || d2 == -1) {
                        throw new IllegalArgumentException("Illegal characters in escape (%) pattern at " + i + ": " + s.substring(i, i + 3));
                    }
                    out.write((byte) ((d1 << 4) + d2));

                    i += 3;
                } while ((i < s.length()) && (s.charAt(i) == '%'));

                result.append(out.toString(enc));
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }
}
