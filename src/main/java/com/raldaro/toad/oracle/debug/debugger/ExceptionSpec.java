package com.raldaro.toad.oracle.debug.debugger;

/**
 * An exception class to stop at, caught or uncaught.
 */
public class ExceptionSpec {
    public String className;

    public ExceptionSpec(String className) {
        this.className = className;
    }
}
