/*
 * Maps Dorsavo debug-model objects to what the Eclipse debug views show. getImage picks an icon
 * from the Activator's image registry by element kind and state. getText builds "path at line N"
 * labels for breakpoints and stack frames and uses the process label for processes. The image keys
 * here must match those the Activator registers at start.
 */
package org.dorsavo.plugin.debug;

import java.util.HashMap;
import java.util.Map;

import org.dorsavo.plugin.debug.model.DorsavoScriptBreakpoint;
import org.dorsavo.plugin.debug.targets.DorsavoDebugElement;
import org.dorsavo.plugin.debug.targets.DorsavoProcess;
import org.dorsavo.plugin.debug.targets.DorsavoStackFrame;
import org.dorsavo.plugin.debug.targets.DorsavoVariable;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Supplies labels, icons and editor inputs for Dorsavo debug elements. Listener registration and
 * detail computation do nothing.
 */
public class DorsavoDebugModelPresentation implements IDebugModelPresentation{
	/**
	 * Holds each attribute passed to setAttribute, keyed by name; setting the same name again
	 * replaces the earlier value.
	 */
	private Map<String, Object> attributes = new HashMap<>();

	@Override
	public void addListener(ILabelProviderListener listener) {
		
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Returning false tells viewers that no property change affects these labels.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		
	}

	@Override
	public String getEditorId(IEditorInput input, Object element) {
		// Every element opens in the Dorsavo script editor, whatever its type.
		return "org.dorsavo.plugin.editor.editors.DorsavoScriptEditor";
	}

	@Override
	public IEditorInput getEditorInput(Object element) {
		// Only workspace files get an input; any other element, including null, gives null.
		if(element instanceof IFile){
			return new FileEditorInput((IFile)element);
		}
		return null;
	}

	@Override
	public void computeDetail(IValue value, IValueDetailListener listener) {
		
	}

	@Override
	public Image getImage(Object element) {
		// Only Dorsavo debug elements get icons; everything else gets null.
		if(element instanceof DorsavoDebugElement){
			return handleDorsavoDebugElement((DorsavoDebugElement)element);
		} 
		return null;
	}
	
	private Image handleDorsavoDebugElement(DorsavoDebugElement debugElement){
		Activator plugin = Activator.getDefault();
		// For a variable the array check wins, so one that is both an array and a session gets
		// prop_ps.gif; a variable that is neither gets envvar_obj.gif.
		if(debugElement instanceof DorsavoVariable){
			if((((DorsavoVariable)debugElement).isArray())){
				return plugin.getImageRegistry().get("prop_ps.gif");
				
			}else if(((DorsavoVariable)debugElement).isSession()){
				return plugin.getImageRegistry().get("repository_rep.gif");
			} 
			return plugin.getImageRegistry().get("envvar_obj.gif");
			
		}else if(debugElement instanceof DorsavoProcess){
			DorsavoProcess process = (DorsavoProcess)debugElement;
			// A terminated process gets osprct_obj.gif and a live one gets osprc_obj.gif.
			if(process.isTerminated()){
				return plugin.getImageRegistry().get("osprct_obj.gif");
			}
			return plugin.getImageRegistry().get("osprc_obj.gif");
		}
		
		// Dorsavo elements that are neither variables nor processes, such as stack frames, have no
		// icon.
		return null;
	}

	@Override
	public String getText(Object element) {
		if(element instanceof DorsavoScriptBreakpoint){
			DorsavoScriptBreakpoint breakpoint = (DorsavoScriptBreakpoint)element;
			String path = breakpoint.getMarker().getResource().getProjectRelativePath().toPortableString();
			try {
				return path + " at line " + breakpoint.getLineNumber();
			} catch (CoreException e) {
				IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, 1, "Failed to get Breakpoint's line number.", e);
				Activator.getDefault().getLog().log(status);
			}
			// Reached only when reading the line number threw; the error is logged and the literal
			// text "Null" is shown.
			return "Null";
		} else if(element instanceof DorsavoStackFrame){
			DorsavoStackFrame stack = (DorsavoStackFrame)element;
			
			// Frames use the same "path at line N" shape, with the path taken from the frame
			// itself.
			String path = stack.getFullPath();
			
			try {
				return path + " at line " + stack.getLineNumber();
			} catch (DebugException e) {
				IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, 1, "Failed to get Breakpoint's line number.", e);
				Activator.getDefault().getLog().log(status);
			}
			
			return "Null";
		} else if(element instanceof DorsavoProcess){
			DorsavoProcess process = (DorsavoProcess)element;
			return process.getLabel();
		}
		
		// Any other element, including null, is labelled with the literal "Null".
		return "Null";
	}

	@Override
	public void setAttribute(String attribute, Object value) {
		this.attributes.put(attribute, value);
	}

}
