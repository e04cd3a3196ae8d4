// Stand-in for the Dorsavo library: the calls that a frame's current line makes.
package org.dorsavo.debug;

import java.io.Serializable;

public class CallCandidate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int count;

	public CallCandidate(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
