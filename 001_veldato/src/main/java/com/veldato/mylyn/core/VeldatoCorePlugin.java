package com.veldato.mylyn.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * Activator of the core plug-in. The connector registers itself here when Mylyn creates it.
 */
public class VeldatoCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.veldato.mylyn.core";

	private static VeldatoCorePlugin plugin;

	private VeldatoRepositoryConnector connector;

	public VeldatoCorePlugin() {
		plugin = this;
	}

	public static VeldatoCorePlugin getDefault() {
		return plugin;
	}

	public VeldatoRepositoryConnector getConnector() {
		return connector;
	}

	void setConnector(VeldatoRepositoryConnector connector) {
		this.connector = connector;
	}

	/**
	 * A CoreException keeps its own status; anything else becomes an error status naming the
	 * repository, which may be null while a new repository is set up.
	 */
	public static IStatus toStatus(Throwable e, TaskRepository repository) {
		if (e instanceof CoreException) {
			return ((CoreException) e).getStatus();
		}
		String message = e.getMessage() != null ? e.getMessage() : e.toString();
		String repositoryUrl = repository != null ? repository.getRepositoryUrl() : null;
		return new RepositoryStatus(repositoryUrl, IStatus.ERROR, PLUGIN_ID, RepositoryStatus.ERROR_REPOSITORY, message, e);
	}
}
