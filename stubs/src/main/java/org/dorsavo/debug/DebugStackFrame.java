// Stand-in for the Dorsavo library's snapshot of one script frame, which can't be had.
package org.dorsavo.debug;

import java.io.Serializable;

import org.dorsavo.script.runtime.ScriptDomVariable;

public class DebugStackFrame implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String fileName;
	private final int line;
	private final int stackId;
	private final CallCandidate currentCandidate;
	private final int executedCandidate;
	private final ScriptDomVariable scope;

	/**
	 * fileName is the script's path under DORSAVO_HOME, stackId the frame's depth (0 outermost),
	 * and the scope's properties are the frame's variables.
	 */
	public DebugStackFrame(String name, String fileName, int line, int stackId, CallCandidate currentCandidate, int executedCandidate, ScriptDomVariable scope) {
		this.name = name;
		this.fileName = fileName;
		this.line = line;
		this.stackId = stackId;
		this.currentCandidate = currentCandidate;
		this.executedCandidate = executedCandidate;
		this.scope = scope;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public int getLine() {
		return line;
	}

	public int getStackId() {
		return stackId;
	}

	public CallCandidate getCurrentCandidate() {
		return currentCandidate;
	}

	/** How many of the current line's calls have been entered. */
	public int getExecutedCandidate() {
		return executedCandidate;
	}

	public ScriptDomVariable getScope() {
		return scope;
	}
}
