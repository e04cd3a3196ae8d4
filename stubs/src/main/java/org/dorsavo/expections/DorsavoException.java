// Stand-in for the Dorsavo library's exception, which can't be had.
package org.dorsavo.expections;

public class DorsavoException extends Exception {
	private static final long serialVersionUID = 1L;

	public DorsavoException(String message) {
		super(message);
	}

	public DorsavoException(String message, Throwable cause) {
		super(message, cause);
	}
}
