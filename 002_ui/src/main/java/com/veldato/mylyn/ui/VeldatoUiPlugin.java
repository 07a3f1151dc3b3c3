/*
 * Activates the UI bundle, keeps it as a static singleton, and wires the core connector to the
 * workbench. On start it gives the connector a UI location factory and registers the connector's
 * client manager as a repository listener. On stop it unregisters that listener before clearing
 * the singleton.
 */
package com.veldato.mylyn.ui;

import com.veldato.mylyn.core.VeldatoCorePlugin;

import org.eclipse.mylyn.tasks.ui.TaskRepositoryLocationUiFactory;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Main UI plug-in for the Mylyn/Veldato UI application
 * 
 */
public class VeldatoUiPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.veldato.mylyn.ui";
	public static final String TITLE_MESSAGE_DIALOG = "Veldato Client for Mylyn";

	private static VeldatoUiPlugin plugin;

	public VeldatoUiPlugin() {
		// Set in the constructor so that getDefault works before start runs.
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		VeldatoCorePlugin.getDefault().getConnector().setTaskRepositoryLocationFactory(new TaskRepositoryLocationUiFactory());

		TasksUi.getRepositoryManager().addListener(VeldatoCorePlugin.getDefault().getConnector().getClientManager());
	}

	public void stop(BundleContext context) throws Exception {
		TasksUi.getRepositoryManager().removeListener(VeldatoCorePlugin.getDefault().getConnector().getClientManager());
		plugin = null;
		super.stop(context);
	}

	public static VeldatoUiPlugin getDefault() {
		return plugin;
	}
}
