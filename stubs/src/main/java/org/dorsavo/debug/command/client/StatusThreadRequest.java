// Stand-in for the Dorsavo library: asks the server for its live threads.
package org.dorsavo.debug.command.client;

import java.io.Serializable;

public class StatusThreadRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean breakpoint;

	public void setBreakpoint(boolean breakpoint) {
		this.breakpoint = breakpoint;
	}
}
