/*
 * Eclipse UI plugin activator that keeps a static handle to the single running instance and, on
 * start, loads six icons from the bundle into the shared image registry. Other classes use
 * getDefault to fetch those images by file name and to log errors under PLUGIN_ID.
 */
package org.dorsavo.plugin.debug;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.dorsavo.plugin.debug"; //$NON-NLS-1$

	/**
	 * Set by the constructor and cleared in stop, so getDefault returns null outside the plugin's
	 * active life.
	 */
	private static Activator plugin;
	
	public Activator() {
		super();
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);

		
        registerImage("plus.gif");
        registerImage("prop_ps.gif");
        registerImage("repository_rep.gif");
        registerImage("envvar_obj.gif");
        registerImage("osprc_obj.gif");
        registerImage("osprct_obj.gif");
	}

    /**
     * Icons come from the bundle's icons folder and are keyed by file name.
     * DorsavoDebugModelPresentation looks them up by the same names.
     */
    private void registerImage(String imageName) {
        IPath path = new Path("icons/" + imageName); //$NON-NLS-1$
        URL url      = FileLocator.find(this.getBundle() , path, null);
        ImageDescriptor desc = ImageDescriptor.createFromURL(url);
        getImageRegistry().put(imageName, desc);
    }

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	
	public static Activator getDefault() {
		return plugin;
	}

}
