/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentModel;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskRepositoryPage;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskSearchPage;

/** The UI side of a connector, which the host asks for its wizards and pages. */
public abstract class AbstractRepositoryConnectorUi {

	public abstract String getConnectorKind();

	public abstract IWizard getNewTaskWizard(TaskRepository repository, ITaskMapping selection);

	public abstract IWizard getQueryWizard(TaskRepository repository, IRepositoryQuery query);

	public abstract ITaskSearchPage getSearchPage(TaskRepository repository, IStructuredSelection selection);

	public abstract ITaskRepositoryPage getSettingsPage(TaskRepository taskRepository);

	public abstract IWizardPage getTaskAttachmentPage(TaskAttachmentModel model);

	public abstract String getTaskKindLabel(ITask task);

	public abstract boolean hasSearchPage();
}
