/*
 * Keeps one server process and one loopback event socket for the whole session. The first
 * getInstance opens the socket on a free port and starts a daemon thread that accepts one server
 * connection at a time. The port it learns from events is shared with sendCommand through the
 * volatile serverPort, so a command has a target only once an event line has named one.
 * setDorsavoHome must be called before run. run sets running before starting the process, so
 * getInstance stops swapping listeners, and stop clears it again and destroys the process.
 */
package org.dorsavo.plugin.runtime.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.dorsavo.debug.DorsavoServerDebugHttpResponse;
import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.debug.Activator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the Dorsavo server for one DORSAVO_HOME as its own JVM, from the jar of the bundle that
 * holds the Dorsavo library, and joins it to one listener. The server sends its events a line
 * each to the runner's event port on 127.0.0.1 (the START line also names the server's port)
 * and waits until handleEvent has returned; commands go to the server as HTTP posts of the
 * serialized request. There is one runner, and it serves one server at a time.
 */
public class DorsavoRunner {
	private static DorsavoRunner instance;

	private ServerSocket eventSocket;
	private IDorsavoServerEventListner listener;
	private String dorsavoHome;
	private IProject project;
	private Process process;
	/**
	 * Zero until an event line carries a second word; written by the event thread and read by
	 * callers of sendCommand.
	 */
	private volatile int serverPort;
	private volatile boolean running;

	/**
	 * The listener is taken only while no server runs, so a second launch cannot take the
	 * running server's events away.
	 */
	public static synchronized DorsavoRunner getInstance(IDorsavoServerEventListner listener) throws IOException {
		if(instance == null) {
			instance = new DorsavoRunner();
		}
		if(!instance.isRunning()) {
			instance.listener = listener;
		}
		return instance;
	}

	private DorsavoRunner() throws IOException {
		// Port 0 lets the system choose a free port and a backlog of 0 takes the default; run
		// passes the chosen port to the server.
		this.eventSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		Thread reader = new Thread(this::readEvents, "Dorsavo server events");
		// Daemon, so this endless loop never keeps the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	private void readEvents() {
		while(true) {
			// Each accepted connection is closed when its stream ends or fails, and the loop then
			// waits for the next server.
			try (Socket socket = this.eventSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = socket.getOutputStream();
				String line;
				while((line = in.readLine()) != null) {
					String[] event = line.split(" ");
					// For example "START 51234" sets the port to 51234 and hands "START" on, while
					// "THREAD_START" has one word and leaves the port as it was.
					if(event.length > 1) {
						this.serverPort = Integer.parseInt(event[1]);
					}
					try {
						this.listener.handleEvent(event[0]);
					} catch (DorsavoException | RuntimeException e) {
						// A failing handler is logged and the acknowledgement below is still
						// written, so later events keep arriving.
						log("Failed to handle the server's event " + event[0], e);
					}
					out.write('\n');
					out.flush();
				}
			} catch (IOException e) {
				// the server has ended; the next one connects anew
			}
		}
	}

	/**
	 * Starts the server with the java of the running Eclipse and hands its process to the
	 * listener.
	 */
	public void run(ILaunchConfiguration configuration, ILaunch launch, String mode, IProgressMonitor monitor) throws CoreException {
		try {
			File jar = FileLocator.getBundleFile(FrameworkUtil.getBundle(DorsavoServerDebugHttpResponse.class));
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			ProcessBuilder builder = new ProcessBuilder(java, "-jar", jar.getPath(), String.valueOf(this.eventSocket.getLocalPort()));
			builder.environment().put("DORSAVO_HOME", this.dorsavoHome);
			// Set before the process starts, so a getInstance call in the meantime already keeps
			// the current listener. If starting fails, stop in the catch undoes it.
			this.running = true;
			this.process = builder.start();
			this.listener.installVm(this.process);
		} catch (IOException | DorsavoException e) {
			this.stop();
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 1, "Failed to run the Dorsavo server", e));
		}
	}

	/**
	 * Posts the request to the server and returns its answer, the status of the server's threads.
	 */
	public DorsavoServerDebugHttpResponse sendCommand(Serializable request) throws DorsavoException {
		try {
			// A new connection per command, to the port taken from the latest event line with a
			// second word.
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + this.serverPort + "/").openConnection();
			connection.setDoOutput(true);
			// Closing the object stream ends the request body before the answer is read.
			try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
				out.writeObject(request);
			}
			try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
				return (DorsavoServerDebugHttpResponse) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new DorsavoException("Failed to send " + request.getClass().getSimpleName() + " to the server", e);
		}
	}

	public boolean isRunning() {
		return this.running;
	}

	public void stop() {
		this.running = false;
		if(this.process != null) {
			// destroy does not wait for the process to end.
			this.process.destroy();
		}
	}

	public void setDorsavoHome(String dorsavoHome) {
		this.dorsavoHome = dorsavoHome;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	private static void log(String message, Exception e) {
		Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 1, message, e));
	}
}
