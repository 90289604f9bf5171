/*
 * Callback interface for JDI events from a debug session. It has one method per event kind in
 * com.sun.jdi.event, plus one for a whole EventSet and one for any single Event. The boolean
 * result lets a dispatcher tell whether the listener took the event. DebuggerListener extends it
 * with session-level callbacks.
 */
package com.raldaro.toad.oracle.debug.debugger.event;

import com.sun.jdi.event.AccessWatchpointEvent;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;

/**
 * Receives the events of a debug session; each method returns true when it handled the event.
 */
public interface TargetListener {
    /**
     * An EventSet groups the events JDI delivered together, and they share one suspend policy.
     */
    boolean eventSetReceived(EventSet set);

    boolean eventReceived(Event evt);

    boolean breakpointReached(BreakpointEvent evt);

    boolean exceptionThrown(ExceptionEvent evt);

    boolean stepCompleted(StepEvent evt);

    boolean classPrepared(ClassPrepareEvent evt);

    boolean classUnloaded(ClassUnloadEvent evt);

    boolean methodEntered(MethodEntryEvent evt);

    boolean methodExited(MethodExitEvent evt);

    boolean fieldAccessed(AccessWatchpointEvent evt);

    boolean fieldModified(ModificationWatchpointEvent evt);

    boolean threadStarted(ThreadStartEvent evt);

    boolean threadDied(ThreadDeathEvent evt);

    boolean vmStarted(VMStartEvent evt);

    /**
     * vmDied reports the target's death; the disconnect that follows ends the stream of events.
     */
    boolean vmDied(VMDeathEvent evt);

    boolean vmDisconnected(VMDisconnectEvent evt);
}
