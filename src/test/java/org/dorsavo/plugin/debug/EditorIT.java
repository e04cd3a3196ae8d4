/*
 * Checks the editing side without launching a server. The launch type's source locator must map a
 * server path to the workspace script under DORSAVO_HOME. The model presentation must open main.ds
 * in DorsavoScriptEditor. Toggling twice through the editor's adapter must first create a
 * breakpoint with the expected marker, label and server form, then remove both breakpoint and
 * marker.
 */
package org.dorsavo.plugin.debug;

import static org.dorsavo.plugin.debug.DorsavoTests.configuration;
import static org.dorsavo.plugin.debug.DorsavoTests.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dorsavo.debug.ServerBreakpoint;
import org.dorsavo.plugin.debug.model.DorsavoScriptBreakpoint;
import org.dorsavo.plugin.editor.editors.DorsavoScriptEditor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** The script editor toggles breakpoints, and source lookup opens scripts in it. */
public class EditorIT {

	@Test
	public void sourceLookupOpensTheScriptWhoseEditorTogglesBreakpoints() throws Exception {
		IProject project = project("lookup", "main.ds", "print a\nprint b\ncall lib/util.ds\n", "lib/util.ds", "print c\n");
		ILaunchConfiguration configuration = configuration("lookup").doSave();
		IPersistableSourceLocator locator = DebugPlugin.getDefault().getLaunchManager().newSourceLocator(configuration.getType().getSourceLocatorId());
		// Sets up the locator's source containers from the configuration; lookup works only after
		// this.
		locator.initializeDefaults(configuration);
		IFile util = project.getFile("DORSAVO_HOME/lib/util.ds");
		// Server paths start with a slash and are relative to DORSAVO_HOME, so /lib/util.ds is
		// DORSAVO_HOME/lib/util.ds.
		assertEquals(util, ((ISourceLookupDirector) locator).getSourceElement("/lib/util.ds"));

		IDebugModelPresentation presentation = DebugUITools.newDebugModelPresentation(DorsavoScriptBreakpoint.BREAKPOINT_TYPE);
		IFile main = project.getFile("DORSAVO_HOME/main.ds");
		IEditorInput input = presentation.getEditorInput(main);
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input, presentation.getEditorId(input, main));
		assertTrue(editor instanceof DorsavoScriptEditor);

		IToggleBreakpointsTarget toggle = editor.getAdapter(IToggleBreakpointsTarget.class);
		IDocument document = ((DorsavoScriptEditor) editor).getDocumentProvider().getDocument(input);
		TextSelection line3 = new TextSelection(document, document.getLineOffset(2), 0);
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		toggle.toggleLineBreakpoints(editor, line3);
		IBreakpoint[] breakpoints = manager.getBreakpoints(DorsavoScriptBreakpoint.BREAKPOINT_TYPE);
		assertEquals(1, breakpoints.length);
		IMarker marker = breakpoints[0].getMarker();
		assertEquals(DorsavoScriptBreakpoint.ASSOCIATED_MARKER, marker.getType());
		assertEquals(main, marker.getResource());
		// The default 0 would show up for a marker that carries no line.
		assertEquals(3, marker.getAttribute(IMarker.LINE_NUMBER, 0));
		assertEquals("Dorsavo breakpoint [line: 3]", marker.getAttribute(IMarker.MESSAGE, ""));
		// The label uses the project-relative path, while the server form below uses the path
		// under DORSAVO_HOME with a leading slash.
		assertEquals("DORSAVO_HOME/main.ds at line 3", presentation.getText(breakpoints[0]));
		assertTrue(((ServerBreakpoint) breakpoints[0].getAdapter(ServerBreakpoint.class)).isAt("/main.ds", 3));

		// The same selection finds the breakpoint on the same file and line, so this toggle
		// deletes it.
		toggle.toggleLineBreakpoints(editor, line3);
		assertEquals(0, manager.getBreakpoints(DorsavoScriptBreakpoint.BREAKPOINT_TYPE).length);
		// The marker goes together with the breakpoint.
		assertEquals(0, main.findMarkers(DorsavoScriptBreakpoint.ASSOCIATED_MARKER, false, 0).length);
	}
}
