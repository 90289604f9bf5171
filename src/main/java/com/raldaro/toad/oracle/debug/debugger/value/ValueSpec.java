package com.raldaro.toad.oracle.debug.debugger.value;

/**
 * A value of the target as text, with its name (null for a value without one) and type.
 */
public class ValueSpec {
    public final String name;
    public final String type;
    public final String value;

    public ValueSpec(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String toString() {
        return (name == null ? "" : name + " = ") + value + " (" + type + ")";
    }
}
