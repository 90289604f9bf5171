package com.raldaro.toad.oracle.debug.debugger.event;

import com.raldaro.toad.oracle.debug.debugger.ThreadSpec;
import com.raldaro.toad.oracle.debug.debugger.value.ValueSpec;

import java.util.List;

/**
 * The caller's listener of a DebuggerThread: it sees every event as a TargetListener and is told
 * of the session's steps.
 */
public interface DebuggerListener extends TargetListener {
    void onVMStart(String id, List<ThreadSpec> threads);

    void onClassPrepare(String className);

    void onException(ValueSpec exception, List<ThreadSpec> threads);

    void onStep(List<ThreadSpec> threads);
}
