/*
 * The same single Dorsavo Project tab is set for every launch mode, since createTabs reads neither
 * the mode nor the dialog.
 */
package org.dorsavo.plugin.debug.ui.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * The tabs of a Dorsavo launch configuration: the Dorsavo Project tab.
 */
public class DorsavoLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {

	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] { new DorsavoLaunchConfigurationTab() });
	}
}
