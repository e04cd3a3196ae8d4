/*
 * Makes the editor itself the breakpoint toggle target: getAdapter hands it out, and the ruler's
 * double-click action calls toggleLineBreakpoints on it. Toggling searches the breakpoint
 * manager's Dorsavo breakpoints for one on this file and line, deletes it if found and otherwise
 * creates one. Method breakpoints and watchpoints are never offered.
 */
package org.dorsavo.plugin.editor.editors;

import org.dorsavo.plugin.debug.model.DorsavoScriptBreakpoint;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.debug.ui.actions.ToggleBreakpointAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

/**
 * The editor of Dorsavo scripts: the platform's text editor, whose ruler toggles a line
 * breakpoint on double click, as Run > Toggle Breakpoint does.
 */
public class DorsavoScriptEditor extends TextEditor implements IToggleBreakpointsTarget {

	@Override
	protected void createActions() {
		super.createActions();
		// Set after super.createActions so it replaces whatever action was registered there under
		// the same id.
		setAction(ITextEditorActionConstants.RULER_DOUBLE_CLICK, new ToggleBreakpointAction(this, null, getVerticalRuler()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if(IToggleBreakpointsTarget.class.equals(adapter)) {
			return (T) this;
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Removes the breakpoint of this file at the selection's line when there is one, and else
	 * sets one there. Marker lines start at 1, selection lines at 0.
	 */
	@Override
	public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		IFile file = getEditorInput().getAdapter(IFile.class);
		int line = ((ITextSelection) selection).getStartLine() + 1;

		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(DorsavoScriptBreakpoint.BREAKPOINT_TYPE);
		for(IBreakpoint breakpoint : breakpoints) {
			// Both resource and line must match, so a breakpoint at the same line of another
			// script is left in place; only the first match is deleted.
			if(file.equals(breakpoint.getMarker().getResource()) && ((ILineBreakpoint) breakpoint).getLineNumber() == line) {
				breakpoint.delete();
				return;
			}
		}
		new DorsavoScriptBreakpoint(file, line);
	}

	@Override
	public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection) {
		// Guards the cast to ITextSelection in toggleLineBreakpoints.
		return selection instanceof ITextSelection;
	}

	@Override
	public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
	}

	@Override
	public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) {
		return false;
	}

	@Override
	public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
	}

	@Override
	public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection) {
		return false;
	}
}
