/*
 * Implements every TargetListener callback as a no-op that returns false, so a listener can extend
 * it and override only the events it cares about. In DebuggerThread.notifyEvent, the false from
 * eventReceived means the event is not yet handled, so the typed callback for that event is still
 * called.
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

public class TargetAdapter implements TargetListener {
    /**
     * Events received for an EventSet.
     */
    @Override
    public boolean eventSetReceived(EventSet set) {
        // False reports that the whole set was not consumed.
        return false;
    }

    /**
     * Events received for each event.
     */
    @Override
    public boolean eventReceived(Event evt) {
        // False lets notifyEvent go on to the typed callback; an override returning true stops
        // that callback for the event.
        return false;
    }

    @Override
    public boolean breakpointReached(BreakpointEvent evt) {
        // Each typed callback below returns false in the same way; subclasses return true to
        // report that they handled the event.
        return false;
    }

    @Override
    public boolean exceptionThrown(ExceptionEvent evt) {
        return false;
    }

    @Override
    public boolean stepCompleted(StepEvent evt) {
        return false;
    }

    @Override
    public boolean classPrepared(ClassPrepareEvent evt) {
        return false;
    }

    @Override
    public boolean classUnloaded(ClassUnloadEvent evt) {
        return false;
    }

    @Override
    public boolean methodEntered(MethodEntryEvent evt) {
        return false;
    }

    @Override
    public boolean methodExited(MethodExitEvent evt) {
        return false;
    }

    @Override
    public boolean fieldAccessed(AccessWatchpointEvent evt) {
        return false;
    }

    @Override
    public boolean fieldModified(ModificationWatchpointEvent evt) {
        return false;
    }

    @Override
    public boolean threadStarted(ThreadStartEvent evt) {
        return false;
    }

    @Override
    public boolean threadDied(ThreadDeathEvent evt) {
        return false;
    }

    @Override
    public boolean vmStarted(VMStartEvent evt) {
        return false;
    }

    @Override
    public boolean vmDied(VMDeathEvent evt) {
        return false;
    }

    @Override
    public boolean vmDisconnected(VMDisconnectEvent evt) {
        return false;
    }
}
