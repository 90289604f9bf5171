package com.raldaro.toad.oracle.debug.debugger.handler;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps one line in a thread of the target.
 */
public class StepManager {
    private final VirtualMachine vm;

    public StepManager(VirtualMachine vm) {
        this.vm = vm;
    }

    /**
     * Starts a line step "into", "over" or "out" on the thread. The enabled breakpoint requests
     * are taken out for the step and returned, for the caller to put back; disabled ones stay as
     * they are. The target is not resumed: the caller resumes it afterwards.
     */
    public List<BreakpointRequest> step(ThreadReference thread, String stepType) {
        EventRequestManager erm = vm.eventRequestManager();
        int depth = "into".equals(stepType) ? StepRequest.STEP_INTO
                : "out".equals(stepType) ? StepRequest.STEP_OUT : StepRequest.STEP_OVER;
        for (StepRequest old : new ArrayList<>(erm.stepRequests())) {
            if (old.thread().equals(thread)) erm.deleteEventRequest(old);
        }
        StepRequest request = erm.createStepRequest(thread, StepRequest.STEP_LINE, depth);
        request.addClassExclusionFilter("java.*");
        request.addClassExclusionFilter("jdk.*");
        request.addClassExclusionFilter("sun.*");
        request.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        request.addCountFilter(1);
        request.enable();
        List<BreakpointRequest> breakpoints = new ArrayList<>(erm.breakpointRequests());
        breakpoints.removeIf(breakpoint -> !breakpoint.isEnabled());
        erm.deleteEventRequests(breakpoints);
        return breakpoints;
    }
}
