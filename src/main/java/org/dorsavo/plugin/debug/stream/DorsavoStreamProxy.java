/*
 * Gives a process two separate monitors, one for error output and one for standard output, both
 * made once in the constructor. write discards its input, so nothing is sent to the process.
 */
package org.dorsavo.plugin.debug.stream;

import java.io.IOException;

import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;

public class DorsavoStreamProxy implements IStreamsProxy {
	private DorsavoStreamMonitor errorMonitor;
	private DorsavoStreamMonitor outputMonitor;

	public DorsavoStreamProxy() {
		this.errorMonitor = new DorsavoStreamMonitor();
		this.outputMonitor = new DorsavoStreamMonitor();
	}

	@Override
	public IStreamMonitor getErrorStreamMonitor() {
		return this.errorMonitor;
	}

	@Override
	public IStreamMonitor getOutputStreamMonitor() {
		return this.outputMonitor;
	}

	@Override
	public void write(String input) throws IOException {

	}

}
