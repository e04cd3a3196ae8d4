/*
 * Provides an Eclipse launch-configuration tab where the user picks one workspace project and
 * stores its name under the DORSAVO_PROJECT attribute. createControl builds a read-only text field
 * and a Browse button, and the button opens a list dialog of workspace projects that writes the
 * chosen name into the field. The launch framework calls initializeFrom to load the stored name
 * into the field, performApply to write it back, and isValid to refuse an empty field. The text
 * field is the only state, so createControl must run before the other overrides that touch it.
 */
package org.dorsavo.plugin.debug.ui.launch;

import org.dorsavo.plugin.debug.Activator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ListDialog;

public class DorsavoLaunchConfigurationTab extends AbstractLaunchConfigurationTab {
	/**
	 * Key under which the project name is saved in the launch configuration, read in
	 * initializeFrom and written in performApply.
	 */
	public static final String DORSAVO_PROJECT = "DORSAVO_PROJECT";

	private Text projectName;

	@Override
	public void createControl(Composite parent) {
		Font font = parent.getFont();
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout topLayout = new GridLayout();
		topLayout.verticalSpacing = 0;
		comp.setLayout(topLayout);
		comp.setFont(font);

		Group projectGroup = new Group(comp, SWT.NONE);
		projectGroup.setText("Dorsavo Project");
		GridData projectGroupGd = new GridData(GridData.FILL_HORIZONTAL);
		projectGroupGd.horizontalSpan = 2;
		projectGroup.setLayoutData(projectGroupGd);
		GridLayout groupLayout = new GridLayout();
		// Ten columns are split as eight for the text field and two for the button, so the field
		// takes most of the row.
		groupLayout.numColumns = 10;
		projectGroup.setLayout(groupLayout);

		this.createProjectText(projectGroup);
		this.createProjectChooseButton(projectGroup);

		this.setControl(comp);
	}

	private void createProjectText(Composite parent){
		// Read-only, so in the tab the name can change only through the Browse dialog.
		this.projectName = new Text(parent, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
		GridData projectNameGd = new GridData(GridData.FILL_HORIZONTAL);
		projectNameGd.horizontalSpan = 8;
		this.projectName.setLayoutData(projectNameGd);
	}

	private void createProjectChooseButton(Composite parent){
		Button searchProjectButton = createPushButton(parent, null, null);
		// The ampersand makes B the keyboard mnemonic for the button.
		searchProjectButton.setText("&Browse...");
		GridData searchProjectButtonGd = new GridData(GridData.END);
		searchProjectButtonGd.horizontalSpan = 2;
		searchProjectButton.setLayoutData(searchProjectButtonGd);

		searchProjectButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				chooseProject();
			}
		});
	}

	private void chooseProject(){
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = root.getProjects();

		ListDialog dialog = new ListDialog(getShell());
		dialog.setContentProvider(new ProjectArrayContentProvidor());
		dialog.setLabelProvider(new ProjectLabelProvidor());
		dialog.setInput(projects);
		dialog.setTitle("Select Dorsavo Project");
		dialog.setMessage("Select Dorsavo Project to run on the Dorsavo Application Server.");
		int ret = dialog.open();
		// OK may be pressed without any project selected
		if(ret == Window.OK && dialog.getResult() != null && dialog.getResult().length > 0){
			// Only the first selected element is used, and the cast holds because the dialog input
			// is the IProject array.
			IProject project = (IProject) dialog.getResult()[0];
			this.projectName.setText(project.getName());
			// Tells the launch dialog the tab changed, so it re-checks isValid and refreshes its
			// buttons.
			updateLaunchConfigurationDialog();
		}
	}

	@Override
	public String getName() {
		return "Dorsavo Project";
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// A configuration without the attribute yields an empty string, which isValid rejects
			// until a project is chosen.
			this.projectName.setText(configuration.getAttribute(DORSAVO_PROJECT, ""));
		} catch (CoreException e) {
			// On failure the field keeps its previous text and the error is only written to the
			// plug-in log.
			Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.debug", 1, "initialize form failed", e);
			Activator.getDefault().getLog().log(status);
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Stores the field text as it stands, including an empty string.
		configuration.setAttribute(DORSAVO_PROJECT, this.projectName.getText());
	}

	/**
	 * Writes no attribute, so a new configuration shows an empty field and stays invalid.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		
	}
	
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		if(this.projectName.getText() == null){
			setErrorMessage("Please select project");
			return false;
		}
		
		// An empty name shows the message in the dialog header, and returning false keeps the
		// configuration from launching.
		if(this.projectName.getText().equals("")){
			setErrorMessage("Please select project");
			return false;
		}
		
		// Clears any earlier message so it does not linger once a project has been selected.
		setErrorMessage(null);
		return true;
	}
}
