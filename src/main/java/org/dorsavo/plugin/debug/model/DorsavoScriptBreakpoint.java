/*
 * Line breakpoint for Dorsavo scripts, backed by a workspace marker of type ASSOCIATED_MARKER. The
 * resource-and-line constructor creates the marker, sets its enabled flag, line, model id and
 * message, and registers the breakpoint with the debug breakpoint manager, all inside one
 * workspace operation. getAdapter lets callers view the breakpoint as its resource or as a
 * ServerBreakpoint carrying a server-side path and line.
 */
package org.dorsavo.plugin.debug.model;

import java.util.HashMap;
import java.util.Map;

import org.dorsavo.debug.ServerBreakpoint;
import org.dorsavo.plugin.debug.Activator;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LineBreakpoint;

public class DorsavoScriptBreakpoint extends LineBreakpoint {
	/**
	 * Breakpoint Type
	 */
	public static final String BREAKPOINT_TYPE = "org.dorsavo.plugin.ui.debug";

	public static final String ASSOCIATED_MARKER = "org.dorsavo.plugin.debug.dorsavoScriptLineBreakpointMarker";

	/**
	 * Creates no marker and registers nothing; only the resource-and-line constructor does that.
	 */
	public DorsavoScriptBreakpoint() {
		super();
	}

	public DorsavoScriptBreakpoint(IResource resource, int lineNumber) {
		this.createBreakpoint(resource, lineNumber);
	}

	private void createBreakpoint(final IResource resource, final int lineNumber){
		IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				IMarker marker = resource.createMarker(ASSOCIATED_MARKER);
				Map<String, Object> attributes = new HashMap<String, Object>();
				attributes.put(IBreakpoint.ENABLED, Boolean.TRUE); // Enable new breakpoints
		        attributes.put(IMarker.LINE_NUMBER, new Integer(lineNumber));
		        attributes.put(IBreakpoint.ID, BREAKPOINT_TYPE);
		        attributes.put(IMarker.MESSAGE, "Dorsavo breakpoint [line: " + lineNumber + "]");
				
				// Mark marker for this breakpoint and give the marker the needed attributes
		        setMarker(marker);
		        // setMarker must come first because ensureMarker fails when no marker is set; the
		        // attributes are written before the breakpoint is added, so the manager sees the
		        // line and enabled state as soon as it registers it.
		        ensureMarker().setAttributes(attributes);
		        DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(DorsavoScriptBreakpoint.this);
			}
		};
		
		ISchedulingRule rule = this.getMarkerRule(resource);
		try{
			// Persist the breakpoint state using atomic modification and use the calculated scheduling rule
			ResourcesPlugin.getWorkspace().run(runnable, rule, 0, null);
		}catch(CoreException e){
			// A failure is logged and not rethrown, so the constructor still completes.
			IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, 1, "Failed to delete Breakpoint", e);
			Activator.getDefault().getLog().log(status);
		}
	}

	
	/**
	 * <p>{@inheritDoc}</p>
	 *
	 * @see org.eclipse.debug.core.model.IBreakpoint#getModelIdentifier()
	 */
	public String getModelIdentifier() {
		return BREAKPOINT_TYPE;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		// Adapting to IResource gives the resource the marker is attached to.
		if(IResource.class.equals(adapter)){
			return this.getMarker().getResource();
		}else if(ServerBreakpoint.class.equals(adapter)){
			// -1 is only a starting value; if the line lookup fails, null is returned instead of a
			// ServerBreakpoint.
			int line = -1;
			try {
				line = this.getLineNumber();
			} catch (CoreException e) {
				IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, 1, "Failed to get Breakpoint's line number.", e);
				Activator.getDefault().getLog().log(status);
				
				return null;
			}
			IResource res = this.getMarker().getResource();
			// Dropping the first segment turns "DORSAVO_HOME/a/b" into "/a/b", the inverse of the
			// path DorsavoSourceContainer builds.
			IPath path = res.getProjectRelativePath().removeFirstSegments(1);
			path = path.makeAbsolute();
			
			return new ServerBreakpoint(path.toPortableString(), line);
		}
		
		// Any other adapter type falls back to the superclass lookup.
		return super.getAdapter(adapter);
	}
}
