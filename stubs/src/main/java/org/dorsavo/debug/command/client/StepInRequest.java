// Stand-in for the Dorsavo library: runs into the script that the line calls, or like a step over.
package org.dorsavo.debug.command.client;

public class StepInRequest extends StepRequest {
	private static final long serialVersionUID = 1L;
}
