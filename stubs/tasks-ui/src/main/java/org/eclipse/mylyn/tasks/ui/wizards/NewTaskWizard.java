/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui.wizards;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/** The wizard of a new task in a repository; the host opens the task editor on finish. */
public class NewTaskWizard extends Wizard {

	final TaskRepository taskRepository;
	final ITaskMapping taskSelection;

	public NewTaskWizard(TaskRepository taskRepository, ITaskMapping taskSelection) {
		this.taskRepository = taskRepository;
		this.taskSelection = taskSelection;
		setWindowTitle("New Task");
	}

	@Override
	public boolean performFinish() {
		return true;
	}
}
