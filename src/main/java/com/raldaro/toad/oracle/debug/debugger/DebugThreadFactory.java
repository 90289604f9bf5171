/*
 * Builds a snapshot of every thread in the target VM as ThreadSpec objects. Frames are read only
 * from suspended threads, and a running thread gets an empty frame list. The thread whose unique
 * ID equals currentThreadId is flagged as the current one.
 */
package com.raldaro.toad.oracle.debug.debugger;

import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the threads of the target, with the frames of each suspended one.
 */
public class DebugThreadFactory {
    public static List<ThreadSpec> getDebugThreads(VirtualMachine vm, long currentThreadId) {
        List<ThreadSpec> threads = new ArrayList<>();
        for (ThreadReference thread : vm.allThreads()) {
            List<FrameSpec> frames = new ArrayList<>();
            if (thread.isSuspended()) {
                try {
                    List<StackFrame> stack = thread.frames();
                    // Index 0 is the top of the stack, the same index that ValueManager.stackFrame
                    // later passes to thread.frame.
                    for (int i = 0; i < stack.size(); i++) {
                        FrameSpec frame = new FrameSpec(thread.uniqueID(), i);
                        frame.className = stack.get(i).location().declaringType().name();
                        frame.methodName = stack.get(i).location().method().name();
                        frame.lineNumber = stack.get(i).location().lineNumber();
                        frames.add(frame);
                    }
                } catch (IncompatibleThreadStateException e) {
                    // the thread was resumed meanwhile: no frames
                }
            }
            threads.add(new ThreadSpec(thread.uniqueID(), thread.name(), status(thread.status()),
                    thread.uniqueID() == currentThreadId, frames));
        }
        return threads;
    }

    /**
     * Turns the JDI status constant into a word; any status not listed, such as
     * THREAD_STATUS_UNKNOWN, becomes "unknown".
     */
    private static String status(int status) {
        switch (status) {
            case ThreadReference.THREAD_STATUS_ZOMBIE: return "zombie";
            case ThreadReference.THREAD_STATUS_RUNNING: return "running";
            case ThreadReference.THREAD_STATUS_SLEEPING: return "sleeping";
            case ThreadReference.THREAD_STATUS_MONITOR: return "monitor";
            case ThreadReference.THREAD_STATUS_WAIT: return "wait";
            case ThreadReference.THREAD_STATUS_NOT_STARTED: return "not started";
            default: return "unknown";
        }
    }
}
