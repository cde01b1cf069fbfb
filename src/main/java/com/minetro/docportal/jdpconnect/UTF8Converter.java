/*
 * Turns Java strings into UTF-8 byte arrays that end in a zero byte, and reads UTF-8 text back
 * from byte arrays or JNA pointers. If any step throws, each method logs the stack trace and
 * returns null.
 */
package com.minetro.docportal.jdpconnect;

import com.cgm.cgmassist.common.Util;
import com.sun.jna.Pointer;

import java.util.logging.Logger;

public class UTF8Converter
{
    static public byte[] toUTF8(String value)
    {
        byte[] v = null;
        try
        {
            if (value != null)
            {
                // Adding the NUL before encoding makes the array end in a zero byte, so "ab" gives
                // three bytes. A null input skips this and returns null.
                value += '\0';
                v = value.getBytes("UTF-8");
            }
        }
        catch (Exception e)
        {
            Logger.getLogger(UTF8Converter.class.getName()).severe(String.format("JDPCONNECT: %s", Util.stackTraceToString(e)));
        }
        return v;
    }

    static public String fromUTF8(byte[] value)
    {
        String v = null;

        try
        {
            v = new String(value, "UTF-8");
        }
        catch (Exception e)
        {
            Logger.getLogger(UTF8Converter.class.getName()).severe(String.format("JDPCONNECT: %s", Util.stackTraceToString(e)));
        }

        return v;
    }

    static public String fromUTF8(Pointer value)
    {
        String v = null;

        try
        {
            int i = 0;
            // Scans for the first zero byte, so i ends as the text length: "ab\0" stops at i=2 and
            // copies two bytes, leaving out the terminator.
            while (value.getByte(i) != 0x00)
            {
                i++;
            }
            byte[] b = value.getByteArray(0, i);
            v = UTF8Converter.fromUTF8(b);
        }
        catch (Exception e)
        {
            Logger.getLogger(UTF8Converter.class.getName()).severe(String.format("JDPCONNECT: %s", Util.stackTraceToString(e)));
        }

        return v;
    }
}
