/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.tasks.core.IRepositoryManager;

public final class TasksUi {

	private static final TaskRepositoryManager REPOSITORY_MANAGER = new TaskRepositoryManager();

	private TasksUi() {
	}

	/** The one repository manager of the process. */
	public static IRepositoryManager getRepositoryManager() {
		return REPOSITORY_MANAGER;
	}
}
