/*
 * Launches DebugExampleTarget in a new JVM through JDI's default launching connector, copies that
 * JVM's output to ours, and hands the VirtualMachine to a DebuggerThread together with a Listener.
 * The main loop then turns each line of standard input into one DebuggerThread call. The Listener
 * and the loop share only the static frame: breakpoint and step callbacks set it, and the values
 * and set commands read it. Nothing starts the debugger until the first resume, so break and catch
 * commands can be given before the target runs. The loop ends on quit, at the end of input, or
 * once a started debugger has stopped.
 */
import com.raldaro.toad.oracle.debug.debugger.BreakpointSpec;
import com.raldaro.toad.oracle.debug.debugger.ExceptionSpec;
import com.raldaro.toad.oracle.debug.debugger.FrameSpec;
import com.raldaro.toad.oracle.debug.debugger.ThreadSpec;
import com.raldaro.toad.oracle.debug.debugger.event.DebuggerListener;
import com.raldaro.toad.oracle.debug.debugger.event.DebuggerThread;
import com.raldaro.toad.oracle.debug.debugger.event.TargetAdapter;
import com.raldaro.toad.oracle.debug.debugger.value.ValueSpec;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * Launches DebugExampleTarget through JDI and debugs it with commands read from standard input:
 * break|clear|enable|disable CLASS LINE, catch EXCEPTIONCLASS, step into|over|out, values,
 * set NAME VALUE, resume, quit.
 */
public class DebuggerExample {
  /**
   * Written by the Listener's callbacks and read by the command loop; volatile so that a write
   * from one thread is seen by the other.
   */
  static volatile FrameSpec frame;

  public static void main(String[] args) throws Exception {
    LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
    Map<String, Connector.Argument> arguments = connector.defaultArguments();
    // main and options are arguments of the default launching connector; options passes this JVM's
    // class path so the new JVM can find DebugExampleTarget.
    arguments.get("main").setValue("DebugExampleTarget");
    arguments.get("options").setValue("-cp " + System.getProperty("java.class.path"));
    VirtualMachine vm = connector.launch(arguments);
    // The launched JVM's output is reachable only through vm.process(); copying it on its own
    // thread lets the target's println lines appear while main waits on standard input.
    new Thread(() -> {
      try {
        vm.process().getInputStream().transferTo(System.out);
      } catch (java.io.IOException e) {
        // the target has gone
      }
    }).start();
    DebuggerThread debugger = new DebuggerThread("example", vm, new Listener());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    boolean started = false;
    // The quit test uses the trimmed line, so " quit " also stops; readLine returns null at the
    // end of input, which stops the loop too.
    for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
      // A blank line splits to [""], so w[0] is "" and hits the default case; a missing word or a
      // non-numeric LINE throws ArrayIndexOutOfBoundsException or NumberFormatException, which the
      // catch below reports and the loop survives.
      String[] w = line.trim().split("\\s+");
      try {
        switch (w[0]) {
          case "break": debugger.addBreakpoint(new BreakpointSpec(w[1], Integer.parseInt(w[2]))); break;
          case "clear": debugger.removeBreakpoint(new BreakpointSpec(w[1], Integer.parseInt(w[2]))); break;
          case "enable":
          case "disable":
            // enable and disable build the same kind of spec that break builds from CLASS and
            // LINE, and differ only in the enabled flag passed to updateBreakpoint.
            BreakpointSpec spec = new BreakpointSpec(w[1], Integer.parseInt(w[2]));
            spec.enabled = w[0].equals("enable");
            debugger.updateBreakpoint(spec);
            break;
          case "catch": debugger.addException(new ExceptionSpec(w[1])); break;
          case "step":
            debugger.step(w[1]);
            // step only arranges the step; resumeVM is then called so the target runs until onStep
            // reports where it stopped.
            debugger.resumeVM();
            break;
          case "values": System.out.println(debugger.getValues(frame)); break;
          case "set": System.out.println(debugger.setValue(frame, w[1], w[2])); break;
          case "resume":
            // The first resume calls start and every later one calls resumeVM; started is set in
            // both cases, which arms the isAlive check below.
            if (started) debugger.resumeVM(); else debugger.start();
            started = true;
            break;
          default: System.out.println("unknown command: " + line);
        }
      } catch (RuntimeException e) {
        System.out.println(line + " failed: " + e);
      }
      // Once the debugger has been started and is no longer alive, main returns at once, without
      // reaching disposeVM.
      if (started && !debugger.isAlive()) return;
    }
    // quit or the end of input
    debugger.disposeVM();
  }

  /**
   * Prints each debugger event; breakpointReached and onStep also point frame at the thread that
   * stopped, so later values and set commands act on it.
   */
  static class Listener extends TargetAdapter implements DebuggerListener {
    public boolean breakpointReached(BreakpointEvent evt) {
      // Keeps the stopped thread's JDI unique ID with index 0 for the values and set commands.
      frame = new FrameSpec(evt.thread().uniqueID(), 0);
      System.out.println("Breakpoint at " + evt.location());
      return false;
    }

    public void onVMStart(String id, List<ThreadSpec> threads) { System.out.println("VM started: " + id); }

    public void onClassPrepare(String className) { System.out.println("Class prepared: " + className); }

    public void onException(ValueSpec exception, List<ThreadSpec> threads) { System.out.println("Exception: " + exception); }

    public void onStep(List<ThreadSpec> threads) {
      for (ThreadSpec t : threads) {
        // Only a thread marked current updates frame; if several were marked, the last one in the
        // list would win.
        if (t.current) {
          frame = new FrameSpec(t.id, 0);
          System.out.println("Stepped to " + t.frames.get(0));
        }
      }
    }
  }
}
