/*
 * Changes a local variable in a suspended frame of the target through JDI. The frame is found
 * through ValueManager, the text is parsed into a mirror of the variable's declared type, and the
 * stored value is read back. Every failure is turned into a message string instead of being
 * thrown.
 */
package com.raldaro.toad.oracle.debug.debugger.handler;

import com.raldaro.toad.oracle.debug.debugger.FrameSpec;
import com.raldaro.toad.oracle.debug.debugger.ValueManager;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.StackFrame;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

/**
 * Sets local variables of primitive or String type in a frame of the target.
 */
public class VariableHandler {
    /**
     * Returns the variable's new value as text, or the reason why nothing was changed.
     */
    public String setValue(VirtualMachine vm, FrameSpec frame, String name, String text) {
        try {
            StackFrame stackFrame = ValueManager.stackFrame(vm, frame);
            LocalVariable variable = stackFrame.visibleVariableByName(name);
            // visibleVariableByName returns null when no variable of that name is visible at the
            // frame's current location.
            if (variable == null) return "Unknown variable: " + name;
            Value value = convert(vm, variable.typeName(), text);
            // Types that convert does not handle, such as arrays or other objects, yield this
            // message.
            if (value == null) return "Cannot set a variable of type " + variable.typeName();
            stackFrame.setValue(variable, value);
            // The value is read back from the frame, so the caller sees what the target now holds;
            // setting an int to "42" returns "42".
            return ValueManager.createValueSpec(stackFrame.getValue(variable)).value;
        } catch (Exception e) {
            // One handler covers parse errors from convert, a missing variable table, a stale
            // thread or frame and a type mismatch in setValue; for example, "x" for an int reports
            // a NumberFormatException.
            return "Cannot set " + name + " to " + text + ": " + e;
        }
    }

    private static Value convert(VirtualMachine vm, String type, String text) {
        switch (type) {
            case "int": return vm.mirrorOf(Integer.parseInt(text));
            case "long": return vm.mirrorOf(Long.parseLong(text));
            case "short": return vm.mirrorOf(Short.parseShort(text));
            case "byte": return vm.mirrorOf(Byte.parseByte(text));
            case "float": return vm.mirrorOf(Float.parseFloat(text));
            case "double": return vm.mirrorOf(Double.parseDouble(text));
            case "char":
                // A char needs exactly one character, so "ab" and "" are both rejected.
                if (text.length() != 1) throw new IllegalArgumentException("not one character");
                return vm.mirrorOf(text.charAt(0));
            case "boolean":
                // Boolean.parseBoolean would store false for any text other than true in any case,
                // so "yes" and "TRUE" are rejected here instead.
                if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException("not a boolean");
                return vm.mirrorOf(Boolean.parseBoolean(text));
            // The text becomes a new string in the target, unchanged.
            case "java.lang.String": return vm.mirrorOf(text);
            default: return null;
        }
    }
}
