package org.dorsavo.plugin.debug;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;

public class DorsavoSourceContainer extends AbstractSourceContainer {
	private IWorkspaceRoot fRoot = ResourcesPlugin.getWorkspace().getRoot();
	
	@Override
	public Object[] findSourceElements(String name) throws CoreException {
		// The name must begin with '/': project "web" and name "/a/b" give "web/DORSAVO_HOME/a/b".
		// The handle is returned whether or not the file exists.
		String projectName = getDirector().getLaunchConfiguration().getAttribute("DORSAVO_PROJECT", "");
		String rootPath = projectName + "/DORSAVO_HOME" +name;
		IFile file = fRoot.getFile(new Path(rootPath));
		return new Object[] { file };
	}

	@Override
	public String getName() {
		return "Dorsavo Source Container";
	}

	@Override
	public ISourceContainerType getType() {
		return null;
	}

}
