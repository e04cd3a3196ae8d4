/*
 * Covers launching in run mode from start to end. It checks the icons registered as the bundle
 * starts and the Project tab's validation and apply. One launch then serves a script over HTTP,
 * sends its output to the console and to other listeners, and turns away a second launch while the
 * first runs. Terminating that launch ends the server.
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
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.URL;

import org.dorsavo.plugin.debug.targets.DorsavoDebugTarget;
import org.dorsavo.plugin.debug.ui.launch.DorsavoLaunchConfigurationTab;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** Starting the bundle, the launch configuration tab, launch, console and terminate. */
public class LaunchIT {

	@Test
	public void bundleStartsWithItsIcons() {
		for (String icon : new String[] { "plus.gif", "prop_ps.gif", "repository_rep.gif", "envvar_obj.gif", "osprc_obj.gif", "osprct_obj.gif" }) {
			// Each icon must have a real descriptor rather than the placeholder for a missing
			// image.
			assertNotEquals(ImageDescriptor.getMissingImageDescriptor(), Activator.getDefault().getImageRegistry().getDescriptor(icon), icon);
		}
	}

	@Test
	public void projectTabRequiresAndKeepsTheProject() throws Exception {
		Shell shell = new Shell();
		try {
			DorsavoLaunchConfigurationTab tab = new DorsavoLaunchConfigurationTab();
			tab.createControl(shell);
			ILaunchConfigurationWorkingCopy empty = configuration("tab");
			// Without the project attribute the tab is invalid and says why.
			empty.removeAttribute(DorsavoLaunchConfigurationTab.DORSAVO_PROJECT);
			tab.initializeFrom(empty);
			assertFalse(tab.isValid(empty));
			assertEquals("Please select project", tab.getErrorMessage());

			// Loaded from a configuration naming "web" and applied to one naming "tab", the tab
			// must carry "web" across.
			tab.initializeFrom(configuration("web"));
			ILaunchConfigurationWorkingCopy applied = configuration("tab");
			tab.performApply(applied);
			assertEquals("web", applied.getAttribute(DorsavoLaunchConfigurationTab.DORSAVO_PROJECT, ""));
			assertTrue(tab.isValid(applied));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void launchRunsTheServerUntilTerminated() throws Exception {
		project("web", "main.ds", "# greets\nprint Hello\nprint from web\n");
		ILaunchConfiguration configuration = configuration("web").doSave();
		ILaunch launch = configuration.launch(ILaunchManager.RUN_MODE, null);
		IProcess process = launch.getProcesses()[0];
		assertEquals("Dorsavo Script", process.getLabel());

		URL url = serverUrl(process);
		// a second listener beside the console gets the output too
		StringBuffer heard = new StringBuffer();
		process.getStreamsProxy().getOutputStreamMonitor().addListener((text, monitor) -> heard.append(text));
		// Fetching a script runs it and answers with what it printed.
		assertEquals("Hello\nfrom web\n", get(new URL(url, "main.ds")));
		waitUntil("the script's output shows in the console", () -> console(process).contains("from web"));
		waitUntil("the second listener hears the output", () -> heard.toString().contains("Hello\nfrom web"));
		URL missing = new URL(url, "missing.ds");
		// The server answers an unknown script with not found, which URL.openStream raises as
		// FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> get(missing));

		// The runner still serves the first server, so the second launch ends at once without a
		// process and the first keeps running.
		ILaunch second = configuration.launch(ILaunchManager.RUN_MODE, null);
		assertTrue(second.isTerminated());
		assertEquals(0, second.getProcesses().length);
		assertFalse(process.isTerminated());

		DorsavoDebugTarget target = (DorsavoDebugTarget) launch.getDebugTarget();
		launch.terminate();
		assertTrue(process.isTerminated());
		// Terminating the launch reaches the runner, which is then no longer running.
		assertFalse(target.getDorsavoRunner().isRunning());
		// A terminated process gets its own icon.
		assertSame(Activator.getDefault().getImageRegistry().get("osprct_obj.gif"), new DorsavoDebugModelPresentation().getImage(process));
		// The process is only asked to end, so this polls until connecting is refused.
		// get(missing) never returns null, and a not-found answer means the server is still up.
		waitUntil("the server has ended", () -> {
			try {
				return get(missing) == null;
			} catch (Exception e) {
				return e instanceof ConnectException;
			}
		});
	}
}
