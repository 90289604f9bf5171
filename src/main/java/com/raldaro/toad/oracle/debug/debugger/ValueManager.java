/*
 * Reads values from a suspended target through JDI and turns them into ValueSpec text.
 * getLocalVariables finds the stack frame a FrameSpec names, by thread unique ID and frame index,
 * then reads each visible local variable. VariableHandler uses the same stackFrame lookup, so
 * reading and setting resolve a frame alike.
 */
package com.raldaro.toad.oracle.debug.debugger;

import com.raldaro.toad.oracle.debug.debugger.value.ValueSpec;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the values of the target's local variables.
 */
public class ValueManager {
    private final VirtualMachine vm;

    public ValueManager(VirtualMachine vm) {
        this.vm = vm;
    }

    public List<ValueSpec> getLocalVariables(FrameSpec frame) {
        List<ValueSpec> values = new ArrayList<>();
        try {
            StackFrame stackFrame = stackFrame(vm, frame);
            // visibleVariables throws AbsentInformationException when the class has no local
            // variable table, and the method then returns an empty list.
            for (LocalVariable variable : stackFrame.visibleVariables()) {
                values.add(new ValueSpec(variable.name(), variable.typeName(), text(stackFrame.getValue(variable))));
            }
        } catch (AbsentInformationException | IncompatibleThreadStateException e) {
            System.out.println("No local variables: " + e);
        }
        return values;
    }

    public static ValueSpec createValueSpec(Value value) {
        return new ValueSpec(null, value == null ? "null" : value.type().name(), text(value));
    }

    static String text(Value value) {
        // A string shows its contents rather than the mirror's toString; any other value uses
        // toString, and a null value becomes "null".
        return value instanceof StringReference ? ((StringReference) value).value() : String.valueOf(value);
    }

    /**
     * The stack frame that a FrameSpec names, in a suspended thread.
     */
    public static StackFrame stackFrame(VirtualMachine vm, FrameSpec frame) throws IncompatibleThreadStateException {
        // The frame is fetched again on each call because JDI invalidates StackFrame objects once
        // the thread resumes; an index past the stack depth makes thread.frame throw.
        for (ThreadReference thread : vm.allThreads()) {
            if (thread.uniqueID() == frame.threadId) return thread.frame(frame.index);
        }
        // A thread that has died, or an ID from another session, ends here, reported with the
        // exception type that callers already catch.
        throw new IncompatibleThreadStateException("No thread " + frame.threadId);
    }
}
