/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui.wizards;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/** A page that sets up a task repository. */
public interface ITaskRepositoryPage extends IWizardPage {

	String getRepositoryUrl();

	/** A repository made from the page's values: URL, label and credentials. */
	TaskRepository createTaskRepository();
}
