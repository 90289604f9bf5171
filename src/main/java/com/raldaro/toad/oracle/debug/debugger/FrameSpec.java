package com.raldaro.toad.oracle.debug.debugger;

/**
 * A stack frame, by the unique id of its thread and its index from the top.
 */
public class FrameSpec {
    public final long threadId;
    public final int index;
    public String className;
    public String methodName;
    public int lineNumber;

    public FrameSpec(long threadId, int index) {
        this.threadId = threadId;
        this.index = index;
    }

    public String toString() {
        return className + "." + methodName + ":" + lineNumber;
    }
}
