/*
 * Builds the repository settings page for the Veldato connector, adding a project combo under
 * Mylyn's standard URL and credential fields. Projects are fetched from the server with the typed
 * credentials, listed by title, and keyed to their ids in the combo's data. The chosen project's
 * id is added to the repository URL as /api/v1/projects/ plus the id. When an existing repository
 * is edited, that suffix is split off again to restore both the server URL and the selection.
 * Validation asks a client built for the repository to validate against the server, and the page
 * stays incomplete until a project is chosen.
 */
package com.veldato.mylyn.ui.wizard;

import com.veldato.mylyn.core.VeldatoClient;
import com.veldato.mylyn.core.VeldatoClientFactory;
import com.veldato.mylyn.core.VeldatoCorePlugin;
import com.veldato.mylyn.core.VeldatoPluginException;
import com.veldato.mylyn.core.VeldatoRepositoryConnector;
import com.veldato.mylyn.ui.VeldatoUiPlugin;
import com.veldato.webservice.beans.ProjectBean;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.WebLocation;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.RepositoryTemplate;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;
import org.eclipse.mylyn.tasks.ui.wizards.AbstractRepositorySettingsPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Classes to manage the repository settings of Veldato in Mylyn
 * 
 * 
 */
public class VeldatoRepositorySettingsPage extends AbstractRepositorySettingsPage {

    private static final String TITLE = "Veldato Repository Settings";
    private static final String DESCRIPTION = "Example: http://subdomain.veldato.com";

    /**
     * Read-only combo of project titles; each title is a data key for that project's id.
     */
    private Combo projectField;
    public Button updateButton;
    /**
     * Last project list loaded; null until a load succeeds, and left as it is when a load fails or
     * is canceled.
     */
    List<ProjectBean> projects;

    public VeldatoRepositorySettingsPage(TaskRepository taskRepository) {
        super(TITLE, DESCRIPTION, taskRepository);
        setNeedsAnonymousLogin(false);
        setNeedsEncoding(false);
        setNeedsTimeZone(false);
        // Keeps validation on so that the page uses the validator returned by getValidator.
        setNeedsValidation(true);
        setNeedsProxy(false);
    }

    @Override
    protected void repositoryTemplateSelected(RepositoryTemplate template) {
        repositoryLabelEditor.setStringValue(template.label);
        // Changing the server URL field also clears the user name and password through the
        // listener added in createAdditionalControls.
        setUrl(template.repositoryUrl);
        setAnonymous(template.anonymous);
        getContainer().updateButtons();
    }

    @Override
    protected void createAdditionalControls(Composite parent) {
        FocusAdapter focusAdapter = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Leaving the field reloads projects from the bare server URL and selects the
                // first one, then refreshes the buttons and message so that isPageComplete runs
                // again.
                updateProjects(null);
                if (projects != null) {
                    projectField.select(0);
                    getContainer().updateButtons();
                    getContainer().updateMessage();
                }
            }
        };

        serverUrlCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // Any edit to the server URL empties both credential fields, including edits made
                // by setUrl.
                repositoryUserNameEditor.setStringValue("");
                repositoryPasswordEditor.setStringValue("");
            }
        });
        // Reloading is tied to focus loss on the container's child at index 9.
        compositeContainer.getChildren()[9].addFocusListener(focusAdapter);
        addRepositoryTemplatesToServerUrlCombo();

        // Creating Project Combo and Configuring the Data loading from Server
        projectField = createComboControl(parent, "Select Project:");
        if (getRepository() != null) {
            if (getRepository().getRepositoryUrl() != null) {
                // A stored URL such as <server>/api/v1/projects/42 splits into <server> and 42; a
                // URL without the suffix yields one part, and no project is loaded.
                String[] parts = getRepository().getRepositoryUrl().split("/api/v1/projects/");
                String url = parts[0];
                if (parts.length > 1) {
                    String projectId = parts[1];
                    // Projects must be loaded before selectProject can match the stored id.
                    updateProjects(url);
                    selectProject(projectId);
                }
                // Only the server part goes in the URL field; getRepositoryUrl appends the project
                // path again. setUrl fires the listener above, so the stored credentials are put
                // back.
                String userName = getUserName();
                String password = getPassword();
                setUrl(url);
                repositoryUserNameEditor.setStringValue(userName);
                repositoryPasswordEditor.setStringValue(password);
            }
        }
    }

    public class VeldatoValidator extends Validator {

        /**
         * Captured at construction and used only to tag the error status.
         */
        private final String repositoryUrl;

        private final TaskRepository taskRepository;

        public VeldatoValidator(TaskRepository taskRepository) {
            this.repositoryUrl = taskRepository.getRepositoryUrl();
            this.taskRepository = taskRepository;
        }

        @Override
        public void run(IProgressMonitor monitor) throws CoreException {
            try {
                // Builds the web location from the repository being validated, then lets the
                // client check the server.
                AbstractWebLocation location = new TaskRepositoryLocationFactory().createWebLocation(taskRepository);
                VeldatoClient client = VeldatoClientFactory.createClient(location);
                client.validate(monitor);
            } catch (Exception e) {
                String message = "We couldn't find any Veldato Repository at the specified url";
                
                if (e.getMessage() != null) {
                    message += ": "+e.getMessage();
                } 
                throw new CoreException(RepositoryStatus.createStatus(repositoryUrl, IStatus.ERROR, VeldatoUiPlugin.PLUGIN_ID,
                        message));
            }
        }
    }

    @Override
    protected Validator getValidator(TaskRepository repository) {
        return new VeldatoValidator(repository);
    }

    @Override
    protected boolean isValidUrl(String name) {
        // Only http and https URLs are accepted, and they must also parse as java.net.URL; an ftp
        // URL, for example, is rejected before parsing.
        if (name.startsWith("https://") || name.startsWith("http://")) {
            try {
                new URL(name);
                return true;
            } catch (MalformedURLException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public String getConnectorKind() {
        return VeldatoRepositoryConnector.CONNECTOR_KIND;
    }

    @Override
    public String getRepositoryUrl() {
        // The base implementation returns the server URL field. A selected project with a
        // non-empty id extends it, so the server plus project 42 gives
        // <server>/api/v1/projects/42.
        String serverUrl = super.getRepositoryUrl();
        if (projectField != null) {
            String selectedProjectName = projectField.getText();
            String selectedProjectId = (String) projectField.getData(selectedProjectName);
            if (StringUtils.isNotEmpty(selectedProjectId)) {
                serverUrl += ("/api/v1/projects/" + selectedProjectId);
            }
        }
        return serverUrl;
    }

    protected void updateProjects(String url) {
        if (url == null) {
            // Calls super so that the project suffix added by this class's getRepositoryUrl is not
            // sent to the server.
            url = super.getRepositoryUrl();
        }

        if (projectField.getItemCount() > 0) {
            projectField.removeAll();
        }

        // Uses the credentials currently typed on the page, not those stored in the repository.
        final WebLocation location = new WebLocation(url, getUserName(), getPassword());

        try {
            IRunnableWithProgress runnable = new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        VeldatoClient client = new VeldatoClient(location);
                        projects = client.getProjects(monitor);
                    } catch (VeldatoPluginException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            };
            if (getContainer() != null) {
                // Runs forked and cancelable in the wizard; without a container, the workbench
                // busy cursor runs it instead.
                getContainer().run(true, true, runnable);
            } else {
                IProgressService service = PlatformUI.getWorkbench().getProgressService();
                service.busyCursorWhile(runnable);
            }
        } catch (InvocationTargetException e) {
            // The unwrapped cause is logged and the combo is left empty.
            StatusHandler.log(VeldatoCorePlugin.toStatus(e.getCause(), getRepository()));
            return;
        } catch (InterruptedException e) {
            // canceled
            return;
        }

        if (projects != null) {
            // Titles key the ids, so a repeated title keeps the later project's id.
            for (ProjectBean project : projects) {
                projectField.add(project.getTitle());
                projectField.setData(project.getTitle(), project.getProjectId());
            }
        }
    }

    @Override
    public boolean isPageComplete() {
        boolean response = super.isPageComplete();
        if (response) { // Main page OK
            if (projectField != null) {// Is Project Combo Ok?
                // Blank combo text means no project was chosen or none was loaded, and keeps the
                // page incomplete.
                if (StringUtils.isEmpty(projectField.getText())) {
                    setErrorMessage("There is no Project selected!");
                    return false;
                }
            }

            // A label that is empty, or that matches any project title ignoring case, is replaced
            // with the selected title; any other label is kept. For example, label alpha with
            // projects Alpha and Beta, and Beta selected, becomes Beta.
            if (!StringUtils.isBlank(super.getRepositoryLabel())) {
                for (String projectName : projectField.getItems()) {
                    if (super.getRepositoryLabel().equalsIgnoreCase(projectName)) {
                        repositoryLabelEditor.setStringValue(projectField.getText());
                    }
                }
            } else {
                repositoryLabelEditor.setStringValue(projectField.getText());
            }

            if (response) {
                setErrorMessage(null);
            }
        }
        return response;
    }

    private Combo createComboControl(Composite parent, String labelText) {
        if (labelText != null) {
            Label label = new Label(parent, SWT.LEFT);
            label.setText(labelText);
        }
        final Combo combo = new Combo(parent, SWT.READ_ONLY);
        final GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalSpan = 3;
        combo.setLayoutData(gd);
        combo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Every change in the project combo reruns the container's button and message
                // checks, which call isPageComplete.
                getContainer().updateButtons();
                getContainer().updateMessage();
            }
        });

        return combo;
    }

    /**
     * Matches by id in the order the combo was filled, so the list index is the combo index; an
     * unknown id leaves the selection as it is.
     */
    private void selectProject(String selectedProjectId) {
        // projects stays null when loading them from the server failed
        if (projects == null) {
            return;
        }
        int selectedProjectIndex = 0;
        for (ProjectBean project : projects) {
            if (project.getProjectId().equals(selectedProjectId)) {
                projectField.select(selectedProjectIndex);
                break;
            } else {
                selectedProjectIndex++;
            }
        }
    }
}
