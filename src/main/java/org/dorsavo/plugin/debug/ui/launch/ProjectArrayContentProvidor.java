package org.dorsavo.plugin.debug.ui.launch;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Lists the projects of the Browse dialog: JFace's ArrayContentProvider does the work.
 */
public class ProjectArrayContentProvidor extends ArrayContentProvider {
}
