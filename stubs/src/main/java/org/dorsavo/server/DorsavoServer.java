/*
 * Stand-in for the Dorsavo application server, which can't be had. The plug-in's runner starts it
 * as "java -jar <this jar> <event port>" with DORSAVO_HOME in its environment. It serves
 * GET http://127.0.0.1:<port>/<path> by running the script DORSAVO_HOME/<path> on a new script
 * thread, answers each debug request posted to it as a serialized object with the status of its
 * threads, and sends its events to the runner's event port, a line each, waiting until each has
 * been handled. A script is one statement a line: print, assignment, call (see the README).
 */
package org.dorsavo.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.dorsavo.debug.CallCandidate;
import org.dorsavo.debug.DebugStackFrame;
import org.dorsavo.debug.DebugThread;
import org.dorsavo.debug.DorsavoServerDebugHttpResponse;
import org.dorsavo.debug.ServerBreakpoint;
import org.dorsavo.debug.command.client.ResumeRequest;
import org.dorsavo.debug.command.client.SetupAllBreakPointsRequest;
import org.dorsavo.debug.command.client.StepInRequest;
import org.dorsavo.debug.command.client.StepOverRequest;
import org.dorsavo.debug.command.client.StepRequest;
import org.dorsavo.script.runtime.IScriptVariable;
import org.dorsavo.script.runtime.ScriptArray;
import org.dorsavo.script.runtime.ScriptDomVariable;
import org.dorsavo.script.runtime.ScriptScope;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DorsavoServer {
	private static final int SUSPENDED = 10;

	/** A running script: its frames from the outermost, and the step that should stop it. */
	private static class ScriptThread {
		final long id;
		final List<Frame> frames = new ArrayList<>();
		int status;
		int reason;
		StepRequest step;

		ScriptThread(long id) {
			this.id = id;
		}
	}

	private static class Frame {
		final String path;
		final ScriptDomVariable scope;
		int line;
		int candidates;
		int executed;

		Frame(String path, ScriptDomVariable scope) {
			this.path = path;
			this.scope = scope;
		}
	}

	private final Path home;
	private final PrintWriter eventWriter;
	private final BufferedReader eventAnswers;
	private final AtomicLong nextThreadId = new AtomicLong(1);
	private final ScriptDomVariable session = new ScriptDomVariable("session", "", ScriptScope.SESSION);
	// the fields below are guarded by this
	private final List<ScriptThread> threads = new ArrayList<>();
	private List<ServerBreakpoint> breakpoints = new ArrayList<>();
	private long hotThread = -1;

	public static void main(String[] args) throws IOException {
		DorsavoServer server = new DorsavoServer(Paths.get(System.getenv("DORSAVO_HOME")), Integer.parseInt(args[0]));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		int port = http.getAddress().getPort();
		System.out.println("Dorsavo server at http://127.0.0.1:" + port + "/");
		server.sendEvent("START " + port);
	}

	private DorsavoServer(Path home, int eventPort) throws IOException {
		this.home = home;
		Socket events = new Socket(InetAddress.getLoopbackAddress(), eventPort);
		this.eventWriter = new PrintWriter(new OutputStreamWriter(events.getOutputStream(), StandardCharsets.UTF_8), true);
		this.eventAnswers = new BufferedReader(new InputStreamReader(events.getInputStream(), StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		byte[] answer;
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				answer = command(new ObjectInputStream(exchange.getRequestBody()).readObject());
			} else {
				answer = runScript(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			}
		} catch (NoSuchFileException e) {
			code = 404;
			answer = ("No script " + exchange.getRequestURI().getPath() + "\n").getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			code = 500;
			answer = (e + "\n").getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(code, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** Carries out a debug request and answers the status of every live thread. */
	private synchronized byte[] command(Object request) throws IOException {
		if (request instanceof SetupAllBreakPointsRequest) {
			breakpoints = ((SetupAllBreakPointsRequest) request).getBreakpoints();
			System.out.println(breakpoints.size() + " breakpoint(s) set");
		} else if (request instanceof ResumeRequest) {
			resume(((ResumeRequest) request).getThreadId(), null);
		} else if (request instanceof StepRequest) {
			resume(((StepRequest) request).getThreadId(), (StepRequest) request);
		}

		List<DebugThread> list = new ArrayList<>();
		for (ScriptThread thread : threads) {
			DebugStackFrame[] frames = new DebugStackFrame[thread.frames.size()];
			for (int i = 0; i < frames.length; i++) {
				Frame frame = thread.frames.get(i);
				String name = frame.path.substring(frame.path.lastIndexOf('/') + 1);
				frames[i] = new DebugStackFrame(name, frame.path, frame.line, i, new CallCandidate(frame.candidates), frame.executed, frame.scope);
			}
			list.add(new DebugThread(thread.id, thread.status, thread.reason, frames));
		}
		// serialized while this is held, so no script changes the variables on the way
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new DorsavoServerDebugHttpResponse(list, hotThread));
		}
		return bytes.toByteArray();
	}

	private void resume(long threadId, StepRequest step) {
		for (ScriptThread thread : threads) {
			if (thread.id == threadId) {
				thread.step = step;
				thread.status = 0;
			}
		}
		notifyAll();
	}

	private String runScript(String path) throws IOException, InterruptedException {
		ScriptThread thread = new ScriptThread(nextThreadId.getAndIncrement());
		StringBuilder answer = new StringBuilder();
		try {
			run(thread, path, answer);
		} finally {
			boolean started;
			synchronized (this) {
				started = threads.remove(thread);
			}
			if (started) {
				sendEvent("THREAD_ENDED");
			}
		}
		return answer.toString();
	}

	/** Runs the script at path (under DORSAVO_HOME, starting with '/') in a new frame. */
	private void run(ScriptThread thread, String path, StringBuilder answer) throws IOException, InterruptedException {
		List<String> lines = Files.readAllLines(home.resolve(path.substring(1)), StandardCharsets.UTF_8);
		Frame frame = new Frame(path, new ScriptDomVariable(path, "", null));
		frame.scope.put(session);
		boolean first;
		synchronized (this) {
			thread.frames.add(frame);
			first = thread.frames.size() == 1;
			if (first) {
				threads.add(thread);
			}
		}
		if (first) {
			sendEvent("THREAD_START");
		}

		for (int i = 0; i < lines.size(); i++) {
			String statement = lines.get(i).trim();
			if (statement.isEmpty() || statement.startsWith("#")) {
				continue;
			}
			pauseBefore(thread, frame, i + 1, statement);
			if (statement.startsWith("print ")) {
				answer.append(statement.substring(6)).append('\n');
				System.out.println(statement.substring(6));
			} else if (statement.startsWith("call ")) {
				synchronized (this) {
					frame.executed++;
				}
				run(thread, "/" + statement.substring(5).trim(), answer);
			} else {
				assign(frame.scope, statement);
			}
		}
		synchronized (this) {
			thread.frames.remove(frame);
		}
	}

	/**
	 * Stops the thread before the line when a step ends there (reason 3) or the line has a
	 * breakpoint (reason 1), sends the event, and waits until the thread is resumed.
	 */
	private void pauseBefore(ScriptThread thread, Frame frame, int line, String statement) throws InterruptedException {
		String event;
		synchronized (this) {
			frame.line = line;
			frame.candidates = statement.startsWith("call ") ? 1 : 0;
			frame.executed = 0;
			int depth = thread.frames.size() - 1;
			StepRequest step = thread.step;
			if (step instanceof StepInRequest && depth <= step.getStackId() + 1) {
				event = "STEPIN_FINISHED";
			} else if (step instanceof StepOverRequest && depth <= step.getStackId()) {
				event = "STEPOVER_FINISHED";
			} else if (breakpoints.stream().anyMatch(breakpoint -> breakpoint.isAt(frame.path, line))) {
				event = "HIT_BREAK_POINT";
			} else {
				return;
			}
			thread.reason = event.equals("HIT_BREAK_POINT") ? 1 : 3;
			thread.step = null;
			thread.status = SUSPENDED;
			hotThread = thread.id;
		}
		sendEvent(event);
		synchronized (this) {
			while (thread.status == SUSPENDED) {
				wait();
			}
		}
	}

	/** name = text, owner.name = text (the owner is made when missing) or name = [a, b, c]. */
	private synchronized void assign(ScriptDomVariable scope, String statement) {
		int equals = statement.indexOf('=');
		String[] names = statement.substring(0, equals).trim().split("\\.");
		String text = statement.substring(equals + 1).trim();
		ScriptDomVariable owner = scope;
		for (int i = 0; i < names.length - 1; i++) {
			if (!(owner.get(names[i]) instanceof ScriptDomVariable)) {
				owner.put(new ScriptDomVariable(names[i], "", null));
			}
			owner = (ScriptDomVariable) owner.get(names[i]);
		}
		String name = names[names.length - 1];
		if (text.startsWith("[") && text.endsWith("]")) {
			List<IScriptVariable> elements = new ArrayList<>();
			for (String element : text.substring(1, text.length() - 1).split(",")) {
				if (!element.isBlank()) {
					elements.add(new ScriptDomVariable("[" + elements.size() + "]", element.trim(), null));
				}
			}
			owner.put(new ScriptArray(name, elements));
		} else {
			owner.put(new ScriptDomVariable(name, text, null));
		}
	}

	/** Sends one event to the runner and waits until the plug-in has handled it. */
	private void sendEvent(String event) {
		synchronized (eventWriter) {
			eventWriter.println(event);
			try {
				eventAnswers.readLine();
			} catch (IOException e) {
				System.err.println("Event " + event + " not delivered: " + e.getMessage());
			}
		}
	}
}
