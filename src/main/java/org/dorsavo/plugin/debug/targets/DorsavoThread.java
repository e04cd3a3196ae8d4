/*
 * Mirrors one thread of the script debug server inside the Eclipse debug model. Server snapshots
 * enter through the constructor and update, which copy the thread id and suspend state and then
 * rebuild or refresh the frame list, whose last element serves as the top frame. resume, stepInto
 * and stepOver clear the suspend flag and fire a RESUME event. They then send a request through
 * the DorsavoRunner adapted from the debug target, and on DorsavoException they restore the
 * suspended state, fire a suspend event and log. Termination queries and requests are passed on to
 * the debug target.
 */
package org.dorsavo.plugin.debug.targets;

import java.util.ArrayList;

import org.dorsavo.debug.DebugStackFrame;
import org.dorsavo.debug.DebugThread;
import org.dorsavo.debug.command.client.ResumeRequest;
import org.dorsavo.debug.command.client.StepInRequest;
import org.dorsavo.debug.command.client.StepOverRequest;
import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.debug.Activator;
import org.dorsavo.plugin.runtime.runner.DorsavoRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

public class DorsavoThread extends DorsavoDebugElement implements IThread {
	/**
	 * Owning target; supplies the process, launch, runner adapter and termination state used
	 * below.
	 */
	private IDebugTarget debugTarget;
	/**
	 * Frames in the order the server sends them, innermost last. The objects are kept while the
	 * layout is unchanged and replaced wholesale when it changes.
	 */
	private ArrayList<IStackFrame> stackList = new ArrayList<IStackFrame>();
	
	private long threadId;
	private boolean stepping;
	/**
	 * Drives canResume and isSuspended; set by update, cleared by resume and the steps, and
	 * restored when a send fails.
	 */
	private boolean suspend;
	/**
	 * Only written from a snapshot whose reason is 1 to 4, or through setSuspendReason.
	 */
	private int suspendReason;
	
	/**
	 * Last snapshot passed to update, returned by getDebugThread.
	 */
	private DebugThread debugThread;
	
	public DorsavoThread(DebugThread debugThread, IDebugTarget debugTarget) {
		super(debugTarget);
		this.debugTarget = debugTarget;
		// Runs the full snapshot copy so the frames exist as soon as the thread is constructed.
		update(debugThread);
	}
	
	/**
	 * Copies the snapshot's thread id and suspend state, then refreshes the frames. suspend is
	 * set to true here, or when a resume or step fails to reach the server. A snapshot with
	 * another status leaves the previous flag as it is; resume() and the steps clear it.
	 */
	public void update(DebugThread debugThread) {
		this.debugThread = debugThread;
		
		// Every request below carries this id.
		this.threadId = debugThread.getThreadId();
		int status = debugThread.getStatus();
		
		switch(status) {
		case 10: // suspended
			int reason = debugThread.getStatusReason();
			switch(reason) {
			// suspend reasons (breakpoint, exception, step, unknown)
			case 1:
			case 2:
			case 3:
			case 4:
				suspend = true;
				suspendReason = reason;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		
		// Any snapshot ends a step in flight, which re-enables canStepOver.
		this.stepping = false;
		
		// The state above is already copied, so a frame failure is only logged and does not undo
		// it.
		try {
			updateStacks(debugThread);
		} catch (DebugException e) {
			Status stat = new Status(Status.ERROR, "org.dorsavo.plugin.debug", 1, "Failed to update StackFrame.", e);
			Activator.getDefault().getLog().log(stat);
		}
	}
	
	
	private void updateStacks(DebugThread debugThread) throws DebugException {
		DebugStackFrame[] frames = debugThread.getStackFrames();
		
		// A snapshot without frames keeps the previous list unchanged.
		if(frames.length == 0) {
			return;
		}
		
		if(this.stackChanged(frames)) {
			this.stackList.clear();
			
			for (int i = 0; i < frames.length; i++) {
				// Each frame is built from the snapshot's name, file, line, stack id,
				// current-candidate count and executed candidate, then given the full snapshot
				// through update.
				DorsavoStackFrame newFrame = new DorsavoStackFrame(this, 0, frames[i].getName(), frames[i].getFileName(), frames[i].getLine(), frames[i].getStackId(), frames[i].getCurrentCandidate().getCount(), frames[i].getExecutedCandidate());
				newFrame.update(frames[i], this);
				
				stackList.add(newFrame);
			}
			return;
		}
		
		// same stack layout: only the top frame needs refreshing
		DorsavoStackFrame topFrame = (DorsavoStackFrame) this.getTopStackFrame();
		// stackChanged returned false, so both arrays have the same size and the last snapshot
		// frame lines up with the top frame.
		topFrame.update(frames[frames.length - 1], this);
	}
	
	/**
	 * Compares count first, then name and full path position by position; line numbers are not
	 * compared. Example: list [main in a.ds, f in a.ds] against snapshot [main in a.ds, g in a.ds]
	 * returns true at position 1.
	 */
	private boolean stackChanged(DebugStackFrame[] frames) throws DebugException {
		if(frames.length != stackList.size()) {
			return true;
		}
		
		for (int i = 0; i < frames.length; i++) {
			DorsavoStackFrame thisFrame = (DorsavoStackFrame) stackList.get(i);
			if(!thisFrame.getName().equals(frames[i].getName()) || !thisFrame.getFullPath().equals(frames[i].getFileName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IBreakpoint[] getBreakpoints() {
		if(suspendReason == 1) {
			System.out.println(" IBreakpoint[] getBreakpoints() ");
		}
		return null;
	}

	@Override
	public String getName() throws DebugException {
		return "Dorsavo Script Thread";
	}

	@Override
	public int getPriority() throws DebugException {
		return 0;
	}

	@Override
	public IStackFrame[] getStackFrames() throws DebugException {
		// Returns an array, so callers cannot alter the internal list.
		return this.stackList.toArray(new IStackFrame[this.stackList.size()]);
	}

	@Override
	public IStackFrame getTopStackFrame() throws DebugException {
		if(this.stackList.isEmpty()) {
			return null;
		}
		// The innermost frame is the last element, matching the order used in updateStacks.
		return this.stackList.get(this.stackList.size() - 1);
	}

	@Override
	public boolean hasStackFrames() throws DebugException {
		return !this.stackList.isEmpty();
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this.debugTarget;
	}

	@Override
	public ILaunch getLaunch() {
		return this.debugTarget.getLaunch();
	}

	@Override
	public String getModelIdentifier() {
		return this.getClass().getName();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		return super.getAdapter(adapter);
	}

	@Override
	public boolean canResume() {
		// Depends on the suspend flag alone.
		return this.suspend;
	}

	@Override
	public boolean canSuspend() {
		if(this.stepping) {
			return false;
		}
		return false;
	}

	@Override
	public boolean isSuspended() {
		// Once the target's process has terminated, the thread reports not suspended even if the
		// flag is still set.
		if(this.debugTarget.getProcess().isTerminated()) {
			return false;
		}
		return this.suspend;
	}

	@Override
	public void resume() throws DebugException {
		// The flags are cleared and RESUME fired before sending, so the UI shows the thread
		// running while the request is in flight.
		this.stepping = false;
		this.suspend = false;
		DebugEvent event = new DebugEvent(this, DebugEvent.RESUME, DebugEvent.CLIENT_REQUEST);
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[]{event});

		DorsavoRunner runner = this.debugTarget.getAdapter(DorsavoRunner.class);
		ResumeRequest request = new ResumeRequest(this.threadId);
		
		try {
			runner.sendCommand(request);
		} catch (DorsavoException e) {
			// Restores the suspended state and tells listeners, so the view returns to suspended
			// when the server was not reached.
			this.suspend = true;
			fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
			Status status = new Status(Status.ERROR, "org.dorsavo.plugin.debug", 1, "Failed to send ResumeRequest to the Server", e);
			Activator.getDefault().getLog().log(status);
		}
	}

	@Override
	public void suspend() throws DebugException {
		
	}

	@Override
	public boolean canStepInto() {
		DorsavoStackFrame frame = null;
		try {
			// Delegates to the top frame; no frames, or a failure to fetch them (logged), means
			// false.
			frame = (DorsavoStackFrame) this.getTopStackFrame();
		} catch (DebugException e) {
			Status status = new Status(Status.ERROR ,"org.dorsavo.plugin.debug", 1, "Could not get top stackframe", e);
			Activator.getDefault().getLog().log(status);
			return false;
		}
		return frame != null && frame.canStepIntoSelf();
	}

	@Override
	public boolean canStepOver() {
		// stepOver indexes the last frame, so it depends on this check for a non-empty list.
		if(this.stepping || this.stackList.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean canStepReturn() {
		return true;
	}

	@Override
	public boolean isStepping() {
		return this.stepping;
	}

	@Override
	public void stepInto() throws DebugException {
		// stepping stays true until the next snapshot reaches update or the send fails.
		this.stepping = true;
		this.suspend = false;
		StepInRequest request = new StepInRequest();
		request.setThreadId(this.threadId);		
		
		// The request targets the top frame's stack id; an empty list would throw here, which
		// canStepInto prevents by returning false.
		DorsavoStackFrame frame = (DorsavoStackFrame) this.stackList.get(this.stackList.size() - 1);
		request.setStackId(frame.getStackId());
		
		DebugEvent event = new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_INTO);
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[]{event});
		
		DorsavoRunner runner = this.debugTarget.getAdapter(DorsavoRunner.class);
		
		try {
			runner.sendCommand(request);
		} catch (DorsavoException e) {
			// Rolls back both flags and fires a suspend event, as in resume.
			this.stepping = false;
			this.suspend = true;
			fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
			Status status = new Status(Status.ERROR, "org.dorsavo.plugin.debug", 1, "Failed to send StepInRequest to the Server", e);
			Activator.getDefault().getLog().log(status);
		}
	}

	@Override
	public void stepOver() throws DebugException {
		// Same sequence as stepInto, with a StepOverRequest and a STEP_OVER detail on the RESUME
		// event.
		this.stepping = true;
		this.suspend = false;
		StepOverRequest request = new StepOverRequest();
		request.setThreadId(this.threadId);		
		
		DorsavoStackFrame frame = (DorsavoStackFrame) this.stackList.get(this.stackList.size() - 1);
		request.setStackId(frame.getStackId());		
		
		DebugEvent event = new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_OVER);
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[]{event});
		
		DorsavoRunner runner = this.debugTarget.getAdapter(DorsavoRunner.class);

		try {
			runner.sendCommand(request);
		} catch (DorsavoException e) {
			this.stepping = false;
			this.suspend = true;
			fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
			Status status = new Status(Status.ERROR, "org.dorsavo.plugin.debug", 1, "Failed to send StepOverRequest to the Server", e);
			Activator.getDefault().getLog().log(status);
		}
	}

	@Override
	public void stepReturn() throws DebugException {
		
	}

	@Override
	public boolean canTerminate() {
		// All termination state belongs to the debug target; the thread keeps none of its own.
		return this.debugTarget.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return this.debugTarget.isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		this.debugTarget.terminate();
	}

	public IVariable[] getVariables() throws DebugException {
		return null;
	}

	public long getThreadId() {
		return threadId;
	}

	public boolean isSuspend() {
		return suspend;
	}

	public void setSuspend(boolean suspend) {
		// Sets the flag directly; no debug event is fired here.
		this.suspend = suspend;
	}

	public int getSuspendReason() {
		return suspendReason;
	}

	public void setSuspendReason(int suspendReason) {
		this.suspendReason = suspendReason;
	}
	
	public void notifyTerminate() {
		// Fires TERMINATE for this thread only; it does not ask the target to terminate.
		DebugEvent event = new DebugEvent(this, DebugEvent.TERMINATE);
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[]{event});
	}

	/**
	 * @return the debugThread
	 */
	public DebugThread getDebugThread() {
		return debugThread;
	}
}
