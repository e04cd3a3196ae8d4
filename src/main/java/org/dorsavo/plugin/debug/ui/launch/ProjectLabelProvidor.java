package org.dorsavo.plugin.debug.ui.launch;

import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Names and icons of the projects in the Browse dialog, as the workbench shows them.
 */
public class ProjectLabelProvidor extends WorkbenchLabelProvider {
}
