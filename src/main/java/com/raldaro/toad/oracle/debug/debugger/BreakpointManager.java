/*
 * Places breakpoint requests in the target VM through JDI, each identified by class name and line
 * number. addBreakpoint creates the request at once when the class is loaded. Otherwise the spec
 * waits in the pending list and a class-prepare request is registered, and the caller must hand
 * the matching ClassPrepareEvent to resolvePending. Update and removal look requests up by
 * declaring type and line rather than holding references to them. Every public method is
 * synchronized on the manager, which guards the pending list.
 */
package com.raldaro.toad.oracle.debug.debugger;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts breakpoints into the target; a breakpoint in a class not loaded yet waits until the class
 * is prepared. Requests are found by class and line, since a step re-creates them.
 */
public class BreakpointManager {
    private final VirtualMachine vm;
    /**
     * Specs whose class was not loaded when they were added; a spec leaves this list once a class
     * with its name is prepared.
     */
    private final List<BreakpointSpec> pending = new ArrayList<>();

    public BreakpointManager(VirtualMachine vm) {
        this.vm = vm;
    }

    public synchronized void addBreakpoint(BreakpointSpec spec) {
        // classesByName can return several types when loaders differ, but only the first one gets
        // the request.
        List<ReferenceType> classes = vm.classesByName(spec.className);
        if (classes.isEmpty()) {
            pending.add(spec);
            requestClassPrepare(vm, spec.className);
        } else {
            create(classes.get(0), spec);
        }
    }

    public synchronized void resolvePending(ClassPrepareEvent event) {
        // Iterates over a copy because matching specs are removed inside the loop; one event
        // resolves every spec waiting for that class.
        for (BreakpointSpec spec : new ArrayList<>(pending)) {
            if (spec.className.equals(event.referenceType().name())) {
                pending.remove(spec);
                create(event.referenceType(), spec);
            }
        }
    }

    public synchronized void updateBreakpoint(BreakpointSpec spec) {
        // A pending spec takes the new flag, so create later starts its request in that state; the
        // match is by class and line, not by identity.
        for (BreakpointSpec p : pending) {
            if (same(p, spec)) p.enabled = spec.enabled;
        }
        // A spec that is neither pending nor created finds no requests here, and nothing changes.
        for (BreakpointRequest request : requests(spec)) request.setEnabled(spec.enabled);
    }

    public synchronized void removeBreakpoint(BreakpointSpec spec) {
        pending.removeIf(p -> same(p, spec));
        // Deletes every request at that class and line, so a position created twice is cleared in
        // one call.
        vm.eventRequestManager().deleteEventRequests(requests(spec));
    }

    /**
     * Asks the target to stop when the class is prepared, so a pending request can be resolved.
     * A class is asked for once, however many requests wait for it.
     */
    static void requestClassPrepare(VirtualMachine vm, String className) {
        // The class name is stored as the request property "class", so an earlier request for the
        // same class is found here whether a breakpoint or an exception asked for it.
        for (ClassPrepareRequest old : vm.eventRequestManager().classPrepareRequests()) {
            if (className.equals(old.getProperty("class"))) return;
        }
        ClassPrepareRequest request = vm.eventRequestManager().createClassPrepareRequest();
        request.addClassFilter(className);
        request.putProperty("class", className);
        // Suspending all threads at preparation gives resolvePending the chance to create requests
        // before the target runs on.
        request.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        request.enable();
    }

    private static boolean same(BreakpointSpec a, BreakpointSpec b) {
        // Two specs are the same breakpoint when class name and line match; the enabled flag plays
        // no part.
        return a.className.equals(b.className) && a.lineNumber == b.lineNumber;
    }

    private List<BreakpointRequest> requests(BreakpointSpec spec) {
        List<BreakpointRequest> found = new ArrayList<>();
        for (BreakpointRequest request : vm.eventRequestManager().breakpointRequests()) {
            Location location = request.location();
            // Matches on the declaring type's name, so a request is found whichever ReferenceType
            // object it was created with.
            if (location.declaringType().name().equals(spec.className) && location.lineNumber() == spec.lineNumber) {
                found.add(request);
            }
        }
        return found;
    }

    private void create(ReferenceType type, BreakpointSpec spec) {
        try {
            // A line can map to several locations, and only the first gets a request; an empty
            // list means no executable code sits on that line, and nothing is created.
            List<Location> locations = type.locationsOfLine(spec.lineNumber);
            if (locations.isEmpty()) {
                System.out.println("No code at " + spec.className + ":" + spec.lineNumber);
                return;
            }
            EventRequestManager erm = vm.eventRequestManager();
            BreakpointRequest request = erm.createBreakpointRequest(locations.get(0));
            request.setSuspendPolicy(EventRequest.SUSPEND_ALL);
            // The request starts in the spec's state, so a spec disabled while pending is created
            // disabled.
            request.setEnabled(spec.enabled);
        } catch (AbsentInformationException e) {
            // Thrown when the class has no line tables; the breakpoint is dropped, not kept
            // pending.
            System.out.println("No line information in " + spec.className);
        }
    }
}
