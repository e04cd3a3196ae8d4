// Stand-in for the Dorsavo library: replaces every breakpoint the server keeps.
package org.dorsavo.debug.command.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dorsavo.debug.ServerBreakpoint;

public class SetupAllBreakPointsRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<ServerBreakpoint> breakpoints = new ArrayList<>();

	public void addBreakpoint(ServerBreakpoint breakpoint) {
		breakpoints.add(breakpoint);
	}

	public List<ServerBreakpoint> getBreakpoints() {
		return breakpoints;
	}
}
