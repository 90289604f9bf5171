package com.raldaro.toad.oracle.debug.debugger;

/**
 * A breakpoint at a line of a class.
 */
public class BreakpointSpec {
    public String className;
    public int lineNumber;
    public boolean enabled = true;

    public BreakpointSpec(String className, int lineNumber) {
        this.className = className;
        this.lineNumber = lineNumber;
    }
}
