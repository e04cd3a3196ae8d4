// Stand-in for the Dorsavo library: what a step request names, the thread and its top frame.
package org.dorsavo.debug.command.client;

import java.io.Serializable;

public abstract class StepRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private long threadId;
	private int stackId;

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public int getStackId() {
		return stackId;
	}

	public void setStackId(int stackId) {
		this.stackId = stackId;
	}
}
