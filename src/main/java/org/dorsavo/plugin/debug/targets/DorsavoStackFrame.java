/*
 * Models one frame of a Dorsavo thread for the platform's debug views. The thread refreshes it in
 * place through update, so the same frame object can stay in use across stops. Name, path and
 * stack id are fixed at construction. Line, call candidates and scope follow each snapshot passed
 * to update. The scope exists only after the first update, so a frame must be updated once before
 * getVariables or hasVariables is called, and every control call goes to the thread the frame was
 * last updated with.
 */
package org.dorsavo.plugin.debug.targets;

import org.dorsavo.debug.DebugStackFrame;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

/**
 * One frame of a DorsavoThread, refreshed in place from the server's snapshots. Its variables are
 * the properties of the frame's scope, kept and refreshed by name through a DorsavoValue. Stepping,
 * resuming and terminating go to the thread.
 */
public class DorsavoStackFrame extends DorsavoDebugElement implements IStackFrame {
	/**
	 * Replaced on every update, so a frame that outlives a thread snapshot follows the newest
	 * thread object.
	 */
	private DorsavoThread thread;
	private String name;
	private String fullPath;
	private int lineNumber;
	/**
	 * Set once here and never changed by update; it is what getStackId hands back.
	 */
	private int stackId;
	/**
	 * Taken from the frame's current candidate on each update and compared with executedCandidate
	 * by canStepIntoSelf.
	 */
	private int candidateCount;
	private int executedCandidate;
	private DorsavoValue scope;

	/**
	 * The second argument is not used: the frame has no character range, so the editor shows its
	 * whole line.
	 */
	public DorsavoStackFrame(DorsavoThread thread, int charStart, String name, String fullPath, int lineNumber, int stackId, int candidateCount, int executedCandidate) {
		super(thread.getDebugTarget());
		this.thread = thread;
		this.name = name;
		this.fullPath = fullPath;
		this.lineNumber = lineNumber;
		this.stackId = stackId;
		this.candidateCount = candidateCount;
		this.executedCandidate = executedCandidate;
	}

	public void update(DebugStackFrame frame, DorsavoThread thread) throws DebugException {
		this.thread = thread;
		this.lineNumber = frame.getLine();
		this.candidateCount = frame.getCurrentCandidate().getCount();
		this.executedCandidate = frame.getExecutedCandidate();

		// The first update builds the DorsavoValue. Later ones refresh that same value, so
		// variables already shown keep their objects and only their contents change.
		if(this.scope == null) {
			this.scope = new DorsavoValue(getDebugTarget(), frame.getScope());
		}else {
			this.scope.update(frame.getScope());
		}
	}

	public String getFullPath() {
		return this.fullPath;
	}

	public int getStackId() {
		return this.stackId;
	}

	/**
	 * True while the current line has a call that has not been stepped into.
	 */
	public boolean canStepIntoSelf() {
		// With 2 candidates and 1 executed this gives true. With 1 and 1, or 0 and 0 on a line
		// without calls, it gives false.
		return this.candidateCount > this.executedCandidate;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getLineNumber() throws DebugException {
		return this.lineNumber;
	}

	@Override
	public int getCharStart() throws DebugException {
		// Minus one for both start and end means no range is known.
		return -1;
	}

	@Override
	public int getCharEnd() throws DebugException {
		return -1;
	}

	@Override
	public IThread getThread() {
		return this.thread;
	}

	@Override
	public IVariable[] getVariables() throws DebugException {
		return this.scope.getVariables();
	}

	@Override
	public boolean hasVariables() throws DebugException {
		return this.scope.hasVariables();
	}

	@Override
	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		// An empty array rather than null, matching hasRegisterGroups.
		return new IRegisterGroup[0];
	}

	@Override
	public boolean hasRegisterGroups() throws DebugException {
		return false;
	}

	@Override
	public boolean canStepInto() {
		return this.thread.canStepInto();
	}

	@Override
	public boolean canStepOver() {
		return this.thread.canStepOver();
	}

	@Override
	public boolean canStepReturn() {
		return this.thread.canStepReturn();
	}

	@Override
	public boolean isStepping() {
		return this.thread.isStepping();
	}

	@Override
	public void stepInto() throws DebugException {
		this.thread.stepInto();
	}

	@Override
	public void stepOver() throws DebugException {
		this.thread.stepOver();
	}

	@Override
	public void stepReturn() throws DebugException {
		this.thread.stepReturn();
	}

	@Override
	public boolean canResume() {
		return this.thread.canResume();
	}

	@Override
	public boolean canSuspend() {
		return this.thread.canSuspend();
	}

	@Override
	public boolean isSuspended() {
		return this.thread.isSuspended();
	}

	@Override
	public void resume() throws DebugException {
		this.thread.resume();
	}

	@Override
	public void suspend() throws DebugException {
		this.thread.suspend();
	}

	@Override
	public boolean canTerminate() {
		return this.thread.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return this.thread.isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		this.thread.terminate();
	}
}
