/*
 * Asks the target to suspend on exceptions of a named class, caught and uncaught, through JDI
 * exception requests. An unloaded class is queued, and it shares BreakpointManager's class-prepare
 * request for that name. The caller must forward the ClassPrepareEvent to resolvePending.
 */
package com.raldaro.toad.oracle.debug.debugger;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.ExceptionRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests exceptions of a class, caught and uncaught; a class not loaded yet waits until it is
 * prepared.
 */
public class ExceptionManager {
    private final VirtualMachine vm;
    private final List<ExceptionSpec> pending = new ArrayList<>();

    public ExceptionManager(VirtualMachine vm) {
        this.vm = vm;
    }

    public synchronized void addException(ExceptionSpec spec) {
        List<ReferenceType> classes = vm.classesByName(spec.className);
        if (classes.isEmpty()) {
            pending.add(spec);
            BreakpointManager.requestClassPrepare(vm, spec.className);
        } else {
            // Only the first class of that name is used.
            create(classes.get(0));
        }
    }

    public synchronized void resolvePending(ClassPrepareEvent event) {
        // A copy of the list allows matched specs to be removed while iterating.
        for (ExceptionSpec spec : new ArrayList<>(pending)) {
            if (spec.className.equals(event.referenceType().name())) {
                pending.remove(spec);
                create(event.referenceType());
            }
        }
    }

    private void create(ReferenceType type) {
        // The two true arguments ask for caught and uncaught exceptions; JDI also reports
        // subclasses of the given type.
        ExceptionRequest request = vm.eventRequestManager().createExceptionRequest(type, true, true);
        request.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        request.enable();
    }
}
