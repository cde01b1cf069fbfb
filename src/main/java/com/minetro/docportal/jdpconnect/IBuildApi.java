package com.minetro.docportal.jdpconnect;

import java.util.List;

public interface IBuildApi {
    public int tableBegin(String name, int columns);
    /**
     *
     * @param name
     * @param values
     * The count of entries has to match the created columns
     */
    public int tableAddRow(String name, String[] values);

    public int listBegin(String name);

    /**
     * Adds a String to a list in the DP
     *
     * @param name
     * @param item
     */
    public int listAddItem(String name, String item);

    public String get(String name);

    public String set(String name);

    public List<String> next(String name);

    public int clear(String name);
}
