/*
 * Drives a real debug launch in the running workbench and checks the model types on hand-made
 * snapshots. Every test starts from the scripts and three breakpoints made in
 * scriptsWithBreakpoints. It ends with its launch terminated and all breakpoints removed, so no
 * test sees another's. Fetching main.ds over HTTP is what runs the script. That fetch runs in the
 * background while the test thread steps the script, polling the debug target through stopsAt with
 * the UI event loop turning.
 */
package org.dorsavo.plugin.debug;

import static org.dorsavo.plugin.debug.DorsavoTests.configuration;
import static org.dorsavo.plugin.debug.DorsavoTests.console;
import static org.dorsavo.plugin.debug.DorsavoTests.get;
import static org.dorsavo.plugin.debug.DorsavoTests.project;
import static org.dorsavo.plugin.debug.DorsavoTests.serverUrl;
import static org.dorsavo.plugin.debug.DorsavoTests.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.dorsavo.debug.DebugStackFrame;
import org.dorsavo.debug.DebugThread;
import org.dorsavo.plugin.debug.model.DorsavoScriptBreakpoint;
import org.dorsavo.plugin.debug.targets.DorsavoThread;
import org.dorsavo.plugin.debug.targets.DorsavoVariable;
import org.dorsavo.script.runtime.IPathElement;
import org.dorsavo.script.runtime.IScriptVariable;
import org.dorsavo.plugin.editor.editors.DorsavoScriptEditor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Debugging through a real launch: breakpoints reach the server, stop, variables, steps. */
public class DebugIT {
	private final IDebugModelPresentation presentation = DebugUITools.newDebugModelPresentation(DorsavoScriptBreakpoint.BREAKPOINT_TYPE);
	private IProject project;
	private ILaunch launch;

	@BeforeEach
	public void scriptsWithBreakpoints() throws Exception {
		project = project("debug",
				"main.ds", "# main\nname = Bob\nuser.name = Ann\nlist = [a, b, c]\nsession.user = Ann\ncall lib/util.ds\nlist = [x, y, z]\nprint done\n",
				"lib/util.ds", "util = yes\nprint in util\n");
		new DorsavoScriptBreakpoint(project.getFile("DORSAVO_HOME/main.ds"), 6);
		new DorsavoScriptBreakpoint(project.getFile("DORSAVO_HOME/main.ds"), 8);
		// The breakpoint count of 2 expected at the server rests on this one lying in project
		// "other".
		new DorsavoScriptBreakpoint(project("other", "main.ds", "print other\n").getFile("DORSAVO_HOME/main.ds"), 1);
	}

	@AfterEach
	public void terminateAndRemoveBreakpoints() throws Exception {
		if (launch != null) {
			launch.terminate();
		}
		// Removes every breakpoint of every model, deleting the markers as well.
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(), true);
	}

	@Test
	public void debugStopsStepsShowsVariablesAndResumes() throws Exception {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Shown before launching, as the test later waits for the stopped script to become the
		// active editor.
		PlatformUI.getWorkbench().showPerspective("org.eclipse.debug.ui.DebugPerspective", window);
		launch = configuration("debug").doSave().launch(ILaunchManager.DEBUG_MODE, null);
		URL url = serverUrl(launch.getProcesses()[0]);
		// only the breakpoints of the launched project are sent
		waitUntil("the breakpoints reach the server", () -> console(launch.getProcesses()[0]).contains("2 breakpoint(s) set"));
		// get blocks until the script ends, so it runs aside. A failure turns into its text, so
		// the last assertion shows it.
		CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
			try {
				return get(new URL(url, "main.ds"));
			} catch (Exception e) {
				return e.toString();
			}
		});

		// One frame: stopped on the call line before the call runs.
		IThread thread = stopsAt(launch.getDebugTarget(), "/main.ds at line 6", 1);
		IFile main = project.getFile("DORSAVO_HOME/main.ds");
		waitUntil("the script opens in the editor", () -> {
			IEditorPart editor = window.getActivePage().getActiveEditor();
			return editor instanceof DorsavoScriptEditor && main.equals(editor.getEditorInput().getAdapter(IFile.class));
		});

		IVariable[] variables = thread.getTopStackFrame().getVariables();
		// The scope lists session, name, user and list in that order, which the indexes below rely
		// on.
		assertEquals("session= name=Bob user= list=", values(variables));
		assertEquals("name=Ann", values(variables[2].getValue().getVariables()));
		assertEquals("[0]=a [1]=b [2]=c", values(variables[3].getValue().getVariables()));
		assertEquals("user=Ann", values(variables[0].getValue().getVariables()));
		// The icon differs by kind: index 0 is the session, 1 the plain name, 3 the list.
		assertSame(icon("repository_rep.gif"), presentation.getImage(variables[0]));
		assertSame(icon("envvar_obj.gif"), presentation.getImage(variables[1]));
		assertSame(icon("prop_ps.gif"), presentation.getImage(variables[3]));

		assertTrue(thread.canStepInto());
		thread.stepInto();
		stopsAt(launch.getDebugTarget(), "/lib/util.ds at line 1", 2);
		assertFalse(thread.canStepInto());
		thread.stepOver();
		stopsAt(launch.getDebugTarget(), "/lib/util.ds at line 2", 2);
		thread.stepOver();
		stopsAt(launch.getDebugTarget(), "/main.ds at line 7", 1);
		// Kept across the resume to show that the same variable object is refreshed, not replaced:
		// it later reads x, y, z.
		DorsavoVariable list = (DorsavoVariable) thread.getTopStackFrame().getVariables()[3];
		thread.resume();
		stopsAt(launch.getDebugTarget(), "/main.ds at line 8", 1);
		assertEquals("[0]=x [1]=y [2]=z", values(list.getValue().getVariables()));

		// stepping over the last line ends the script, so the step never ends: the thread runs
		thread.stepOver();
		waitUntil("the script ends", answer::isDone);
		assertEquals("in util\ndone\n", answer.get());
		// The thread leaves the target once the script has ended.
		waitUntil("the thread goes away", () -> threads(launch.getDebugTarget()).length == 0);
		assertFalse(thread.isSuspended());
	}

	@Test
	public void snapshotsWithoutFramesOrValuesKeepTheModelWorking() throws Exception {
		// A snapshot with no frames and no target: the thread must answer without a top frame.
		DorsavoThread thread = new DorsavoThread(new DebugThread(1, 0, 0, new DebugStackFrame[0]), null);
		assertFalse(thread.hasStackFrames());
		assertNull(thread.getTopStackFrame());
		assertFalse(thread.canStepInto());

		// a variable of a type that has no value object, refreshed with the same type
		DorsavoVariable variable = new DorsavoVariable(null, new Text("count"));
		// Text has no value object, so even after an update with the same type getValue stays
		// null.
		variable.update(new Text("count"));
		assertNull(variable.getValue());
	}

	@Test
	public void runModeDoesNotStopAtBreakpoints() throws Exception {
		// In run mode the console never reports breakpoints being set, and fetching main.ds runs
		// straight past both breakpoints.
		launch = configuration("debug").doSave().launch(ILaunchManager.RUN_MODE, null);
		URL url = serverUrl(launch.getProcesses()[0]);
		assertEquals("in util\ndone\n", get(new URL(url, "main.ds")));
		assertFalse(console(launch.getProcesses()[0]).contains("breakpoint(s) set"));
	}

	/** Waits until the first thread is suspended with its top frame labelled so, and frames frames. */
	private IThread stopsAt(IDebugTarget target, String label, int frames) throws DebugException {
		waitUntil("the thread stops at " + label, () -> {
			IThread[] threads = threads(target);
			try {
				// A DebugException while reading the top frame counts as not stopped yet, and the
				// wait tries again.
				return threads.length == 1 && threads[0].isSuspended() && label.equals(presentation.getText(threads[0].getTopStackFrame()));
			} catch (DebugException e) {
				return false;
			}
		});
		IThread thread = threads(target)[0];
		IStackFrame[] stack = thread.getStackFrames();
		assertEquals(frames, stack.length);
		return thread;
	}

	private static IThread[] threads(IDebugTarget target) {
		try {
			return target.getThreads();
		} catch (DebugException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String values(IVariable[] variables) throws DebugException {
		StringBuilder values = new StringBuilder();
		for (IVariable variable : variables) {
			// For two variables a=1 and b=2 this yields "a=1 b=2", with a space only between
			// entries.
			values.append(values.length() == 0 ? "" : " ").append(variable.getName()).append('=').append(variable.getValue().getValueString());
		}
		return values.toString();
	}

	private static Image icon(String name) {
		return Activator.getDefault().getImageRegistry().get(name);
	}

	/** A plain script variable, neither a DOM variable nor an array. */
	private static class Text implements IScriptVariable {
		private final String name;

		Text(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return "TEXT";
		}

		public IPathElement getPath() {
			return null;
		}
	}
}
