/*
 * Helpers for the integration tests, which run on the workbench's UI thread. project creates or
 * reuses a workspace project and writes scripts under its DORSAVO_HOME folder. configuration makes
 * an unsaved launch configuration of the Dorsavo type, named after the project and pointing at it.
 * waitUntil turns the display's event loop while polling, so launches, consoles and editors
 * advance during a wait. serverUrl reads the server's address from the process console.
 */
package org.dorsavo.plugin.debug;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorsavo.plugin.debug.ui.launch.DorsavoLaunchConfigurationTab;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.console.IConsole;
import org.eclipse.swt.widgets.Display;

/** What the tests share: a project with scripts, its launch configuration, waiting, the console. */
class DorsavoTests {

	/** Makes the project with DORSAVO_HOME holding the scripts, given as path, text, path, text... */
	static IProject project(String name, String... scripts) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Projects are reused by name across tests, so existing ones are only opened and their
		// scripts rewritten.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		for (int i = 0; i < scripts.length; i += 2) {
			Path path = new Path("DORSAVO_HOME/" + scripts[i]);
			// For "lib/util.ds" the path has three segments: this creates DORSAVO_HOME and
			// DORSAVO_HOME/lib, and the last segment becomes the file.
			for (int segment = 1; segment < path.segmentCount(); segment++) {
				IFolder folder = project.getFolder(path.uptoSegment(segment));
				if (!folder.exists()) {
					folder.create(true, true, null);
				}
			}
			IFile file = project.getFile(path);
			InputStream text = new ByteArrayInputStream(scripts[i + 1].getBytes(StandardCharsets.UTF_8));
			// An existing script is overwritten, so text from an earlier test never lingers.
			if (file.exists()) {
				file.setContents(text, true, false, null);
			} else {
				file.create(text, true, null);
			}
		}
		return project;
	}

	static ILaunchConfigurationWorkingCopy configuration(String project) throws CoreException {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationWorkingCopy configuration = manager.getLaunchConfigurationType("org.dorsavo.plugin.debug.launchConfigurationType").newInstance(null, project);
		configuration.setAttribute(DorsavoLaunchConfigurationTab.DORSAVO_PROJECT, project);
		return configuration;
	}

	/** Runs the event loop until the condition holds, failing after 20 seconds. */
	static void waitUntil(String what, BooleanSupplier condition) {
		// Null off the UI thread, so waitUntil must be called from it.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting until " + what);
			}
			// Sleeps only when no event was pending, so queued UI work is handled at once.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					fail(e);
				}
			}
		}
	}

	static String console(IProcess process) {
		IConsole console = (IConsole) DebugUITools.getConsole(process);
		// A missing console reads as empty text, letting callers keep polling.
		return console == null ? "" : console.getDocument().get();
	}

	/** Waits for the server's URL in the process's console and returns it. */
	static URL serverUrl(IProcess process) throws Exception {
		Pattern url = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/");
		waitUntil("the console shows the server's URL", () -> url.matcher(console(process)).find());
		// The console is read again and its first server address is returned.
		Matcher matcher = url.matcher(console(process));
		matcher.find();
		return new URL(matcher.group());
	}

	static String get(URL url) throws Exception {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
