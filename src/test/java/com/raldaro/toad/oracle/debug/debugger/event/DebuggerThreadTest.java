/*
 * Runs the debugger against a child JVM that executes DebugTarget and checks the events and
 * actions it reports. launch starts the child, and a DebuggerThread drives it with the Recorder as
 * its listener. The Recorder puts breakpoint events, exception values and step thread lists into
 * one queue, and next takes them in the order the test expects. Breakpoints and exception specs
 * are registered before start. finish resumes the VM, waits for the debugger thread to end and
 * returns the child's standard output.
 */
package com.raldaro.toad.oracle.debug.debugger.event;

import static org.junit.jupiter.api.Assertions.*;

import com.raldaro.toad.oracle.debug.debugger.BreakpointSpec;
import com.raldaro.toad.oracle.debug.debugger.ExceptionSpec;
import com.raldaro.toad.oracle.debug.debugger.FrameSpec;
import com.raldaro.toad.oracle.debug.debugger.ThreadSpec;
import com.raldaro.toad.oracle.debug.debugger.value.ValueSpec;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class DebuggerThreadTest {
  static final String TARGET = DebugTarget.class.getName();
  /**
   * Holds mixed types (BreakpointEvent, ValueSpec, List of ThreadSpec), so each test casts what
   * next returns to the type its step expects.
   */
  final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
  final List<String> prepared = new ArrayList<>();

  class Recorder extends TargetAdapter implements DebuggerListener {
    public boolean breakpointReached(BreakpointEvent evt) { events.add(evt); return false; }
    public void onVMStart(String id, List<ThreadSpec> threads) {}
    public void onClassPrepare(String className) { prepared.add(className); }
    public void onException(ValueSpec exception, List<ThreadSpec> threads) { events.add(exception); }
    public void onStep(List<ThreadSpec> threads) { events.add(threads); }
  }

  /**
   * Starts DebugTarget in a new JVM on the test's class path, so the child can load the same
   * class.
   */
  VirtualMachine launch() throws Exception {
    LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
    Map<String, Connector.Argument> args = connector.defaultArguments();
    args.get("main").setValue(TARGET);
    args.get("options").setValue("-cp " + System.getProperty("java.class.path"));
    return connector.launch(args);
  }

  Object next() throws Exception {
    Object event = events.poll(20, TimeUnit.SECONDS);
    assertNotNull(event, "timed out");
    return event;
  }

  /**
   * Reads the child's output only after the debugger thread has ended, so the text includes
   * everything the target printed.
   */
  String finish(VirtualMachine vm, DebuggerThread thread) throws Exception {
    thread.resumeVM();
    thread.join(20000);
    assertFalse(thread.isAlive());
    return new String(vm.process().getInputStream().readAllBytes());
  }

  @Test
  void breakpointValuesSetValueAndStep() throws Exception {
    VirtualMachine vm = launch();
    DebuggerThread thread = new DebuggerThread("s1", vm, new Recorder());
    thread.addBreakpoint(new BreakpointSpec(TARGET, 7));
    thread.addBreakpoint(new BreakpointSpec(TARGET, 12));
    thread.start();
    BreakpointEvent hit = (BreakpointEvent) next();
    assertEquals(7, hit.location().lineNumber());
    // By the first hit, the only class-prepare report seen is for the target class.
    assertEquals(List.of(TARGET), prepared);
    FrameSpec frame = new FrameSpec(hit.thread().uniqueID(), 0);
    assertEquals("count = 1 (int)", thread.getValues(frame).get(1).toString());
    assertEquals("41", thread.setValue(frame, "count", "41"));
    assertTrue(thread.setValue(frame, "count", "many").startsWith("Cannot set"));
    assertEquals("Unknown variable: nothing", thread.setValue(frame, "nothing", "1"));
    Thread.sleep(300);
    thread.step("over");
    thread.resumeVM();
    List<ThreadSpec> threads = (List<ThreadSpec>) next();
    // The thread marked current is the one that stepped, and its top frame holds the new line.
    ThreadSpec current = threads.stream().filter(t -> t.current).findFirst().get();
    assertEquals(8, current.frames.get(0).lineNumber);
    thread.resumeVM();
    assertEquals(12, ((BreakpointEvent) next()).location().lineNumber());
    assertTrue(finish(vm, thread).contains("count=42"));
  }

  @Test
  void disabledBreakpointIsSkippedAndExceptionsAreReported() throws Exception {
    VirtualMachine vm = launch();
    DebuggerThread thread = new DebuggerThread("s2", vm, new Recorder());
    BreakpointSpec spec = new BreakpointSpec(TARGET, 7);
    thread.addBreakpoint(spec);
    spec.enabled = false;
    thread.updateBreakpoint(spec);
    // The target catches this exception itself, yet it is still reported once.
    thread.addException(new ExceptionSpec("java.lang.IllegalStateException"));
    thread.start();
    ValueSpec exception = (ValueSpec) next();
    assertEquals("java.lang.IllegalStateException", exception.type);
    assertTrue(finish(vm, thread).contains("caught"));
    assertTrue(events.isEmpty());
  }
}
