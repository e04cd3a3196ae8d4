// Stand-in for the Dorsavo library's snapshot of one script thread, which can't be had.
package org.dorsavo.debug;

import java.io.Serializable;

public class DebugThread implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long threadId;
	private final int status;
	private final int statusReason;
	private final DebugStackFrame[] stackFrames;

	/**
	 * status 10 is suspended, with reason 1 for a breakpoint and 3 for a finished step; frames run
	 * from the outermost to the top one.
	 */
	public DebugThread(long threadId, int status, int statusReason, DebugStackFrame[] stackFrames) {
		this.threadId = threadId;
		this.status = status;
		this.statusReason = statusReason;
		this.stackFrames = stackFrames;
	}

	public long getThreadId() {
		return threadId;
	}

	public int getStatus() {
		return status;
	}

	public int getStatusReason() {
		return statusReason;
	}

	public DebugStackFrame[] getStackFrames() {
		return stackFrames;
	}
}
