/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITask.SynchronizationState;

public final class TasksUiUtil {

	private TasksUiUtil() {
	}

	/** True for a task of that connector kind that is new and not yet submitted. */
	public static boolean isOutgoingNewTask(ITask task, String connectorKind) {
		return connectorKind.equals(task.getConnectorKind())
				&& task.getSynchronizationState() == SynchronizationState.OUTGOING_NEW;
	}
}
