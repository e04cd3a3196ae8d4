// Stand-in for the Dorsavo library's breakpoint as the server keeps it, which can't be had.
package org.dorsavo.debug;

import java.io.Serializable;

public class ServerBreakpoint implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String path;
	private final int line;

	/** path is the script's path under DORSAVO_HOME, starting with '/'. */
	public ServerBreakpoint(String path, int line) {
		this.path = path;
		this.line = line;
	}

	public boolean isAt(String path, int line) {
		return this.path.equals(path) && this.line == line;
	}
}
