/*
 * Collects text read from an input stream on a background thread into a buffer and passes it to
 * registered listeners. installStream starts a reader thread that reads single bytes until end of
 * stream and feeds each one to write. write appends the byte to the buffer, then hands the drained
 * text to the listeners.
 */
package org.dorsavo.plugin.debug.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IFlushableStreamMonitor;

public class DorsavoStreamMonitor implements IFlushableStreamMonitor{
	private List<IStreamListener> listeners = new CopyOnWriteArrayList<IStreamListener>();

	private InputStream stream;

	/**
	 * Replaced rather than cleared by getContents and flushContents, so text taken once is never
	 * handed out again.
	 */
	private StringBuffer buffer = new StringBuffer();


	@Override
	public void flushContents() {
		this.buffer = new StringBuffer();
	}

	@Override
	public boolean isBuffered() {
		return false;
	}

	@Override
	public void setBuffered(boolean buffer) {

	}

	@Override
	public void addListener(IStreamListener listener) {
		synchronized (this.listeners) {
			this.listeners.add(listener);
		}
	}

	/**
	 * Returns everything gathered since the last drain and starts a new empty buffer. For example,
	 * after "ab" it returns "ab", and a second call with no new input returns "".
	 */
	@Override
	public String getContents() {
		String ret = null;
		synchronized (this.buffer) {
			ret = this.buffer.toString();
			this.buffer = new StringBuffer();
		}

		return ret;
	}

	@Override
	public void removeListener(IStreamListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}

	public void installStream(final InputStream stream) {
		this.stream = stream;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					int c;

					while((c = DorsavoStreamMonitor.this.stream.read()) != -1) {
						// Each byte becomes one char by its value (0 to 255), with no charset
						// decoding, and listeners are notified once per byte.
						write((char)c);
					}
				} catch (IOException e) {

				}

				try {
					// Reached after end of stream or after a read error. Read errors are
					// swallowed, so the thread just ends.
					DorsavoStreamMonitor.this.stream.close();
				} catch (IOException e) {

				}
			}
		});
		thread.start();
	}

	private void write(char c) {
		synchronized(this.buffer) {
			this.buffer.append(c);
		}

		// Drained once for all listeners, and only when there is one, so each listener is told
		// the same text and nothing is lost before the first listener comes.
		Iterator<IStreamListener> it = this.listeners.iterator();
		String contents = it.hasNext() ? getContents() : "";
		while(it.hasNext()){
			IStreamListener ls = it.next();
			ls.streamAppended(contents, this);
		}
	}

}
