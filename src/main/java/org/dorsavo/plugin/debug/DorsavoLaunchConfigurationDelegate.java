/*
 * Starts a Dorsavo debug session: it builds a debug target from the launch configuration, adds it
 * to the launch, and only then starts it.
 */
package org.dorsavo.plugin.debug;

import org.dorsavo.plugin.debug.targets.DorsavoDebugTarget;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

public class DorsavoLaunchConfigurationDelegate implements ILaunchConfigurationDelegate {
	
	@Override
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		DorsavoDebugTarget target = new DorsavoDebugTarget(configuration, mode, launch, monitor);
		
		launch.addDebugTarget(target);
		// If the target has no runner, or its runner is already running, both target and launch
		// are terminated and start is never called.
		if(target.getDorsavoRunner() == null || target.getDorsavoRunner().isRunning()){
			target.terminate();
			launch.terminate();
			return;
		}
		
		target.start(configuration, launch, mode, monitor);
	}
}
