/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui.wizards;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/** Makes a query of the repository on finish, from its query page. */
public class RepositoryQueryWizard extends Wizard {

	private final TaskRepository repository;
	private IRepositoryQuery query;

	public RepositoryQueryWizard(TaskRepository repository) {
		this.repository = repository;
		setWindowTitle("Edit Query");
		setNeedsProgressMonitor(true);
	}

	/** The query made on finish, or null before. */
	public IRepositoryQuery getQuery() {
		return query;
	}

	@Override
	public boolean performFinish() {
		for (IWizardPage page : getPages()) {
			if (page instanceof AbstractRepositoryQueryPage) {
				AbstractRepositoryQueryPage queryPage = (AbstractRepositoryQueryPage) page;
				IRepositoryQuery made = queryPage.getQuery();
				if (made == null) {
					RepositoryQuery created = new RepositoryQuery(repository.getConnectorKind(), queryPage.getQueryTitle());
					created.setRepositoryUrl(repository.getRepositoryUrl());
					made = created;
				}
				queryPage.applyTo(made);
				query = made;
				return true;
			}
		}
		return false;
	}
}
