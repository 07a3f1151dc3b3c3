/*
 * Ties the Veldato connector kind into the Mylyn tasks UI by handing out its wizards and pages.
 * New tasks use the stock Mylyn wizard, while queries, search, repository settings and attachments
 * use Veldato's own pages. The query wizard and the search page share one page class, which is
 * built with the saved query when editing and without one for search.
 */
package com.veldato.mylyn.ui;

import com.veldato.mylyn.core.VeldatoRepositoryConnector;
import com.veldato.mylyn.ui.wizard.VeldatoQueryPage;
import com.veldato.mylyn.ui.wizard.VeldatoRepositorySettingsPage;
import com.veldato.mylyn.ui.wizard.VeldatoTaskAttachmentPage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentModel;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskRepositoryPage;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskSearchPage;
import org.eclipse.mylyn.tasks.ui.wizards.NewTaskWizard;
import org.eclipse.mylyn.tasks.ui.wizards.RepositoryQueryWizard;

/**
 * Connects UI aspects from Veldato to Mylyn
 *
 */
public class VeldatoConnectorUi extends AbstractRepositoryConnectorUi {

    Map<String, ImageDescriptor> taskIconMap = new HashMap<String, ImageDescriptor>();

    @Override
    public String getConnectorKind() {
        // Must equal the kind returned by the core connector so that Mylyn pairs this UI with it.
        return VeldatoRepositoryConnector.CONNECTOR_KIND;
    }

    @Override
    public IWizard getNewTaskWizard(TaskRepository repository, ITaskMapping selection) {
        return new NewTaskWizard(repository, selection);
    }

    @Override
    public IWizard getQueryWizard(TaskRepository repository, IRepositoryQuery query) {
        RepositoryQueryWizard wizard = new RepositoryQueryWizard(repository);
        // The wizard holds only this one page; a null query means a new query is being created.
        wizard.addPage(new VeldatoQueryPage(repository, query));
        return wizard;
    }

    @Override
    public ITaskSearchPage getSearchPage(TaskRepository repository, IStructuredSelection selection) {
        // Search gets a page with no query, so the report list starts with its first entry
        // selected.
        return new VeldatoQueryPage(repository);
    }

    @Override
    public ITaskRepositoryPage getSettingsPage(TaskRepository taskRepository) {
        return new VeldatoRepositorySettingsPage(taskRepository);
    }

    @Override
    public IWizardPage getTaskAttachmentPage(TaskAttachmentModel model) {
        return new VeldatoTaskAttachmentPage(model);
    }

    @Override
    public String getTaskKindLabel(ITask repositoryTask) {
        // Every task of this connector gets the same label, whatever the task.
        return "Ticket";
    }

    @Override
    public boolean hasSearchPage() {
        return true;
    }
}
