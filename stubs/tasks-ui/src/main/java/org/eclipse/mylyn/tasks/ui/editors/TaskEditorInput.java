/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/** The input of a task editor: a task of a repository. */
public class TaskEditorInput implements IEditorInput {

	final TaskRepository taskRepository;
	private final ITask task;

	public TaskEditorInput(TaskRepository taskRepository, ITask task) {
		this.taskRepository = taskRepository;
		this.task = task;
	}

	public ITask getTask() {
		return task;
	}

	public boolean exists() {
		return true;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return task.getSummary();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return task.getSummary();
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
