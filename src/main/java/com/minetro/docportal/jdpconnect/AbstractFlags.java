/*
 * Keeps bit flags in one int; each flag is a mask that callers set, clear or test with bitwise
 * operations.
 */
package com.minetro.docportal.jdpconnect;

public abstract class AbstractFlags {
    protected int flags = 0;

    public void setFlag(int flag) {
        setFlag(flag, true);
    }

    public void setFlag(int flag, boolean value) {
        // Zero and negative masks are ignored, leaving flags unchanged.
        if (flag <= 0) return;
        if (value) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
    }

    public void removeFlag(int flag) {
        setFlag(flag, false);
    }

    public boolean getFlagValue(int flag) {
        return (this.flags & flag) != 0;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public String toString() {
        return "Flags: " + flags;
    }
}
