// Stand-in for the Dorsavo library's answer to a debug request, which can't be had.
package org.dorsavo.debug;

import java.io.Serializable;
import java.util.List;

public class DorsavoServerDebugHttpResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<DebugThread> threadList;
	private final long hotThread;

	/** hotThread is the id of the thread that stopped last, or -1. */
	public DorsavoServerDebugHttpResponse(List<DebugThread> threadList, long hotThread) {
		this.threadList = threadList;
		this.hotThread = hotThread;
	}

	public List<DebugThread> getThreadList() {
		return threadList;
	}

	public boolean containsThread(long threadId) {
		return threadList.stream().anyMatch(thread -> thread.getThreadId() == threadId);
	}

	public long getHotThread() {
		return hotThread;
	}
}
