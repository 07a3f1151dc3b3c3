/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/** A page that edits a query; the wizard has it apply its values to the query on finish. */
public abstract class AbstractRepositoryQueryPage extends WizardPage implements ITaskSearchPage {

	private final TaskRepository taskRepository;
	private final IRepositoryQuery query;

	public AbstractRepositoryQueryPage(String pageName, TaskRepository taskRepository, IRepositoryQuery query) {
		super(pageName);
		this.taskRepository = taskRepository;
		this.query = query;
	}

	public TaskRepository getTaskRepository() {
		return taskRepository;
	}

	public IRepositoryQuery getQuery() {
		return query;
	}

	public abstract void applyTo(IRepositoryQuery query);

	public abstract String getQueryTitle();
}
