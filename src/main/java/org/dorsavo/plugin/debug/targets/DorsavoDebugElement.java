package org.dorsavo.plugin.debug.targets;

import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

public abstract class DorsavoDebugElement extends DebugElement {

	public DorsavoDebugElement(IDebugTarget target) {
		super(target);
	}

	/**
	 * Must equal the id passed to getBreakpoints in DorsavoDebugTarget, or breakpoints are not
	 * found.
	 */
	@Override
	public String getModelIdentifier() {
		return "org.dorsavo.plugin.ui.debug";
	}

}
