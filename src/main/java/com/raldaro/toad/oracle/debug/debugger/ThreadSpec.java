package com.raldaro.toad.oracle.debug.debugger;

import java.util.List;

/**
 * A thread of the target: id, name, status, whether it is the current one, and its frames when
 * it is suspended.
 */
public class ThreadSpec {
    public final long id;
    public final String name;
    public final String status;
    public final boolean current;
    public final List<FrameSpec> frames;

    public ThreadSpec(long id, String name, String status, boolean current, List<FrameSpec> frames) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.current = current;
        this.frames = frames;
    }

    public String toString() {
        return (current ? "* " : "  ") + id + " " + name + " [" + status + "] " + frames;
    }
}
