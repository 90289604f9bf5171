/*
 * Runs a JDI event loop over one target VirtualMachine and turns its events into calls on a
 * DebuggerListener and on the breakpoint, exception, step and value managers. The thread takes
 * each EventSet from the VM's queue and offers every event to each registered TargetListener
 * through notifyEvent. It then processes the set itself through handleEvent and resumes it unless
 * a breakpoint, step or exception left the target stopped for the user. The public methods
 * (breakpoints, step, resume, dispose, values) are called from other threads and act on state that
 * the loop writes, mainly connected, lastThreadReference and tempRequests.
 */
package com.raldaro.toad.oracle.debug.debugger.event;

import com.raldaro.toad.oracle.debug.debugger.BreakpointManager;
import com.raldaro.toad.oracle.debug.debugger.BreakpointSpec;
import com.raldaro.toad.oracle.debug.debugger.DebugThreadFactory;
import com.raldaro.toad.oracle.debug.debugger.ExceptionManager;
import com.raldaro.toad.oracle.debug.debugger.ExceptionSpec;
import com.raldaro.toad.oracle.debug.debugger.FrameSpec;
import com.raldaro.toad.oracle.debug.debugger.ThreadSpec;
import com.raldaro.toad.oracle.debug.debugger.ValueManager;
import com.raldaro.toad.oracle.debug.debugger.handler.StepManager;
import com.raldaro.toad.oracle.debug.debugger.handler.VariableHandler;
import com.raldaro.toad.oracle.debug.debugger.value.ValueSpec;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.AccessWatchpointEvent;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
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
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class DebuggerThread extends Thread {
	
	private String id;
    private VirtualMachine vm;
    /**
     * Volatile because the event loop clears it while the public methods read it from other
     * threads to refuse work on a dead VM.
     */
    private volatile boolean connected;
    private ThreadReference lastThreadReference;
    
    private StepManager stepHandler;
    private VariableHandler variableHandler;
    
    private BreakpointManager breakpointManager;
    private ExceptionManager exceptionManager;
    private ValueManager valueManager;
    
    private DebuggerListener listener;
    /**
     * Raw per-event listeners fed by notifyEvent; iteration locks the list itself, since a
     * synchronized list only guards single calls.
     */
    private final List listeners = Collections.synchronizedList(new LinkedList());
	private List<BreakpointRequest> tempRequests;
	
	/**
	 * Builds every manager on the same VirtualMachine and stores the listener twice: in listeners
	 * for raw JDI events and in listener for the higher-level callbacks such as onStep and
	 * onException.
	 */
	public DebuggerThread(String id, VirtualMachine vm, DebuggerListener listener) {
		super();
		this.id = id;
		this.vm = vm;
		listeners.add(listener);
		this.listener = listener;
		this.connected = true;
		this.stepHandler = new StepManager(vm);
		this.variableHandler = new VariableHandler();
		this.breakpointManager = new BreakpointManager(vm);
		this.exceptionManager = new ExceptionManager(vm);
		this.valueManager = new ValueManager(vm);
	}
	
	/**
	 * Loops until a VMDisconnectedException breaks out, because the local connected flag is never
	 * reassigned; an InterruptedException is only printed and the loop waits for the next set.
	 */
	@Override
	public void run() {
		super.run();
		boolean connected = true;
        do {
            try {
                // Blocks until the target posts the next EventSet.
                final EventSet eventSet = vm.eventQueue().remove();
                synchronized (listeners) {
                    ListIterator iter = listeners.listIterator();
                    while (iter.hasNext()) {
                        TargetListener listener = (TargetListener)iter.next();
                        // A fresh iterator per listener, so every listener sees every event of the
                        // set.
                        EventIterator it = eventSet.eventIterator();
                        while (it.hasNext()) {
                            notifyEvent(listener, it.nextEvent());
                        }
                    }
                }
                // Then the session handles each event; the set stays suspended when one asks to wait.
                boolean resume = true;
                EventIterator events = eventSet.eventIterator();
                while (events.hasNext()) {
                    resume &= handleEvent(events.nextEvent());
                }
                // Leaving the set suspended keeps the target stopped until a later step or
                // resumeVM call.
                if (resume) eventSet.resume();
            } catch (InterruptedException exc) {
            	exc.printStackTrace();
            } catch (VMDisconnectedException discExc) {
                // Drains the remaining exit events before the thread ends.
                handleDisconnectedException();
                break;
            }
        } while (connected);
	}
	
    /**
     * Loops on the connected field, which only virtualMachineDeathEvent and
     * virtualMachineDisconnectEvent clear, so it returns once one of those events arrives.
     */
    synchronized void handleDisconnectedException() {
       /*
        * A VMDisconnectedException has happened while dealing with
        * another event. We need to flush the event queue, dealing only
        * with exit events. For example, a VMDeathEvent must be handled.
        */
        EventQueue queue = vm.eventQueue();
        while (connected) {
            try {
                EventSet eventSet = queue.remove();
                EventIterator iter = eventSet.eventIterator();
                while (iter.hasNext()) {
                    Event event = iter.nextEvent();
                    if (event instanceof VMDeathEvent) {
                    	virtualMachineDeathEvent((VMDeathEvent)event);
                    } else if (event instanceof VMDisconnectEvent) {
                    	virtualMachineDisconnectEvent((VMDisconnectEvent)event);
                    }
                }
                // Every drained set is resumed so the target can go on to post its death or
                // disconnect event.
                eventSet.resume();
            } catch (InterruptedException exc) {
            	exc.printStackTrace();
            }
        }
    }
    
    public void addBreakpoint(BreakpointSpec spec) {
    	System.out.println("addBreakpoint: "+spec.className+" @ "+spec.lineNumber);
    	breakpointManager.addBreakpoint(spec);
    }
    
    public void removeBreakpoint(BreakpointSpec spec) {
    	breakpointManager.removeBreakpoint(spec);
    }
    
    public void updateBreakpoint(BreakpointSpec spec) {
    	System.out.println("updateBreakpoint: "+spec.className+" @ "+spec.lineNumber+" - "+spec.enabled);
    	breakpointManager.updateBreakpoint(spec);
    }
    
    public void addException(ExceptionSpec spec) {
    	System.out.println("addException: "+spec.className);
    	exceptionManager.addException(spec);
    }
    
    /**
     * Steps the thread from the latest breakpoint event (null before any breakpoint) and keeps the
     * breakpoint requests the step manager returns, so stepEvent can re-create them.
     */
    public void step(String stepType) {
		if(connected)
			tempRequests = stepHandler.step(lastThreadReference, stepType);
    }
    
    public void disposeVM() {
    	if(connected)
    		vm.dispose();
    }
    
    public void resumeVM() {
    	if(connected)
    		vm.resume();
    }
    
    public List<ValueSpec> getValues(FrameSpec frame) {
		return valueManager.getLocalVariables(frame);
    }
    
    /**
     * Returns null without touching the target once the VM has died or disconnected.
     */
    public String setValue(FrameSpec frame, String variableName, String value) {
		if(connected)
			return variableHandler.setValue(vm, frame, variableName, value);
		return null;
    }
	
	 /**
	  * All event notification comes through here.
	  */
	 private boolean notifyEvent(TargetListener listener, Event event) {
		 // A true from eventReceived means the listener has handled the event, so the typed
		 // callback is skipped.
		 if (listener.eventReceived(event)) {
	            return true;
	     }

	     if (event instanceof BreakpointEvent) {
	            return listener.breakpointReached((BreakpointEvent)event);
	     } else if (event instanceof ExceptionEvent) {
	            return listener.exceptionThrown((ExceptionEvent)event);
	     } else if (event instanceof StepEvent) {
	            return listener.stepCompleted((StepEvent)event);
	     } else if (event instanceof ClassPrepareEvent) {
	            return listener.classPrepared((ClassPrepareEvent)event);
	     } else if (event instanceof ClassUnloadEvent) {
	            return listener.classUnloaded((ClassUnloadEvent)event);
	     } else if (event instanceof MethodEntryEvent) {
	            return listener.methodEntered((MethodEntryEvent)event);
	     } else if (event instanceof MethodExitEvent) {
	            return listener.methodExited((MethodExitEvent)event);
	     } else if (event instanceof AccessWatchpointEvent) {
	            return listener.fieldAccessed((AccessWatchpointEvent)event);
	     } else if (event instanceof ModificationWatchpointEvent) {
	            return listener.fieldModified((ModificationWatchpointEvent)event);
	     } else if (event instanceof ThreadStartEvent) {
	            return listener.threadStarted((ThreadStartEvent)event);
	     } else if (event instanceof ThreadDeathEvent) {
	            return listener.threadDied((ThreadDeathEvent)event);
	     } else if (event instanceof VMStartEvent) {
	            return listener.vmStarted((VMStartEvent)event);
	     } else if (event instanceof VMDeathEvent) {
	            return listener.vmDied((VMDeathEvent)event);
	     } else if (event instanceof VMDisconnectEvent) {
	            return listener.vmDisconnected((VMDisconnectEvent)event);
	     } else {
	            // Only the JDI event types listed above are dispatched; anything else throws
	            // InternalError.
	            throw new InternalError("Unknown event type: " +
	                                    event.getClass());
	     }
	 }
	 
	 /**
	  * Forward event for thread specific processing.
	  * @return false to delay resuming response until more requests are made.
	  */
	 private boolean handleEvent(Event event) {
		 // Dispatches the event to its handler and tells run whether the set may be resumed.
		 boolean delay = false;
	     if (event instanceof BreakpointEvent) {
	            breakpointEvent((BreakpointEvent)event);
	     } else if (event instanceof ClassPrepareEvent) {
	            classPrepareEvent((ClassPrepareEvent)event);
	     } else if (event instanceof ExceptionEvent) {
	            exceptionEvent((ExceptionEvent)event);
	     } else if (event instanceof StepEvent) {
	            stepEvent((StepEvent)event);
	     } else if (event instanceof ThreadDeathEvent) {
	            threadDeathEvent((ThreadDeathEvent)event);
	     } else if (event instanceof VMDeathEvent) {
	            virtualMachineDeathEvent((VMDeathEvent)event);
	     } else if (event instanceof VMDisconnectEvent) {
	            virtualMachineDisconnectEvent((VMDisconnectEvent)event);
	     } else if (event instanceof VMStartEvent) {
	            vmStartEvent((VMStartEvent)event);
	     } else if (event instanceof ClassUnloadEvent){
	    	    classUnloadEvent((ClassUnloadEvent) event);
	     }	else {
	            // Events without a handler here, such as ThreadStartEvent or MethodEntryEvent,
	            // throw an Error.
	            throw new Error("Unexpected event: " + event);
	     }

	     // Breakpoint, step and exception events leave the target suspended, so the user can
	     // inspect frames before continuing.
	     delay = event instanceof BreakpointEvent ||
            event instanceof StepEvent ||
            event instanceof ExceptionEvent;
	 
	     return !delay;
	 }
	 
	 /**
	  * A Breakpoint has been reached.
	  */
	 private void breakpointEvent(BreakpointEvent event) {
		 System.out.println("breakpointEvent");
		 // Kept so a later step call knows which thread to step.
		 lastThreadReference = event.thread();
		 DebugThreadFactory.getDebugThreads(vm, event.thread().uniqueID());
	 }
	 
	 /**
	  * A new class has been loaded.
	  */
	 private void classPrepareEvent(ClassPrepareEvent event) {
		 System.out.println("classPrepareEvent");
		 // Pending breakpoint and exception requests are resolved against the newly loaded class
		 // before the listener hears of it.
		 breakpointManager.resolvePending(event);
		 exceptionManager.resolvePending(event);
		 listener.onClassPrepare(event.referenceType().name());
	 }
	 
	 /**
	  * A class has been unloaded.
	  */
	 private void classUnloadEvent(ClassUnloadEvent event) {
		 System.out.println("classUnload ->"+event.className());
	 }
	 
	 /**
	  * An exception has occurred.
	  */
	 private void exceptionEvent(ExceptionEvent event) {
		 System.out.println("exceptionEvent");
		 // The thrown object and the thread list are built while the thread is still suspended at
		 // the throw point.
		 ValueSpec exceptionSpec = ValueManager.createValueSpec(event.exception());
		 List<ThreadSpec> threadsSpec = DebugThreadFactory.getDebugThreads(vm, event.thread().uniqueID());
		 listener.onException(exceptionSpec, threadsSpec);
		 try {
			// sourceName throws AbsentInformationException when the class carries no source
			// information; the exception is only printed.
			System.out.println(event.location().sourceName()+" "+event.location().lineNumber());
		} catch (AbsentInformationException e) {
			e.printStackTrace();
		}
	 }
	 
	 /**
	  * A step has completed.
	  */
	 private void stepEvent(StepEvent event) {
		 System.out.println("stepEvent");
		 // Once the VM is gone, no requests are created and the listener is not told.
		 if(!connected)
			 return;
		 
		 // re-create the breakpoint requests saved when the step was started
		 if(tempRequests != null && !tempRequests.isEmpty()) {
			 // Each saved request yields a new one at the same location, so the breakpoints are
			 // back in place after the step.
			 for(BreakpointRequest oldRequest: tempRequests) {
				 // Only enabled requests were taken out, so each new request suspends all threads
				 // and is enabled.
				 BreakpointRequest bRequest = vm.eventRequestManager().createBreakpointRequest(oldRequest.location());
					bRequest.setSuspendPolicy(EventRequest.SUSPEND_ALL);
					bRequest.enable();
			 }
		 }
		 // The listener gets the thread list built from the stepping thread's unique ID.
		 List<ThreadSpec> threads = DebugThreadFactory.getDebugThreads(vm, event.thread().uniqueID());
		 listener.onStep(threads);
	 }
	 
	 /**
	  * A thread has died.
	  */
	 private void threadDeathEvent(ThreadDeathEvent event) {
		 System.out.println("threadDeathEvent");
	 }
	 
	 /**
	  * The application has exited.
	  */
	 private void virtualMachineDeathEvent(VMDeathEvent event) {
		 System.out.println("vmDeathEvent");
		 // Clearing the field also ends the drain loop in handleDisconnectedException.
		 connected = false;
	 }
	 
	 /**
	  * The application has disconnected.
	  */
	 private void virtualMachineDisconnectEvent(VMDisconnectEvent event) {
		 System.out.println("vmDisconnectEvent");
		 connected = false;
	 }
	 
	 /**
	  * Reports the session id together with the threads at start-up, keyed by the starting
	  * thread's unique ID.
	  */
	 private void vmStartEvent(VMStartEvent event) {
		 List<ThreadSpec> threads = DebugThreadFactory.getDebugThreads(vm, event.thread().uniqueID());
		 listener.onVMStart(this.id, threads);
	 }
	 
}
