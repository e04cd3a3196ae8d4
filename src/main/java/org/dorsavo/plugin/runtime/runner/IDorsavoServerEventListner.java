/*
 * Both are called by DorsavoRunner: installVm once right after the server process starts, and
 * handleEvent on its event thread with the first word of each line.
 */
package org.dorsavo.plugin.runtime.runner;

import org.dorsavo.expections.DorsavoException;

/**
 * Receives what a DorsavoRunner's server does: its process once started, then each of its events
 * (START, THREAD_START, HIT_BREAK_POINT, STEPIN_FINISHED, STEPOVER_FINISHED, THREAD_ENDED).
 */
public interface IDorsavoServerEventListner {
	public void installVm(Process process) throws DorsavoException;

	public void handleEvent(String eventType) throws DorsavoException;
}
