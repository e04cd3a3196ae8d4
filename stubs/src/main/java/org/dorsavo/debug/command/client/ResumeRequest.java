// Stand-in for the Dorsavo library: lets a suspended thread run on.
package org.dorsavo.debug.command.client;

import java.io.Serializable;

public class ResumeRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long threadId;

	public ResumeRequest(long threadId) {
		this.threadId = threadId;
	}

	public long getThreadId() {
		return threadId;
	}
}
