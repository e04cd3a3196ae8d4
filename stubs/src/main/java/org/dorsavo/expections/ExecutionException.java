// Stand-in for the Dorsavo library's script execution exception, which can't be had.
package org.dorsavo.expections;

public class ExecutionException extends Exception {
	private static final long serialVersionUID = 1L;
}
