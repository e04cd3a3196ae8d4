// Stand-in for the Dorsavo library: runs to the next line of the same or an outer frame.
package org.dorsavo.debug.command.client;

public class StepOverRequest extends StepRequest {
	private static final long serialVersionUID = 1L;
}
