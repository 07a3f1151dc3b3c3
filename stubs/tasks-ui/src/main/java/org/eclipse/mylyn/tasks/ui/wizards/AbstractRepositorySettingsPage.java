/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui.wizards;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.RepositoryTemplate;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The settings page of a repository: server URL, label, user and password, then the connector's
 * own controls, then a Validate button when validation is needed. The children of
 * compositeContainer come in this order: server label and combo, label label and text, a
 * separator, a heading, user label and text, password label and text (child 9).
 */
public abstract class AbstractRepositorySettingsPage extends WizardPage implements ITaskRepositoryPage {

	private static final int COLUMNS = 4;

	protected Composite compositeContainer;
	protected Combo serverUrlCombo;
	protected StringFieldEditor repositoryLabelEditor;
	protected StringFieldEditor repositoryUserNameEditor;
	protected StringFieldEditor repositoryPasswordEditor;

	private final TaskRepository repository;
	private boolean needsValidation = true;

	public AbstractRepositorySettingsPage(String title, String description, TaskRepository taskRepository) {
		super(title);
		setTitle(title);
		setDescription(description);
		this.repository = taskRepository;
	}

	/** Checks the settings of a repository, throwing with the reason when they don't hold. */
	public abstract class Validator {
		public abstract void run(IProgressMonitor monitor) throws CoreException;
	}

	public abstract String getConnectorKind();

	protected abstract void createAdditionalControls(Composite parent);

	protected abstract Validator getValidator(TaskRepository repository);

	protected abstract void repositoryTemplateSelected(RepositoryTemplate template);

	@Override
	public void createControl(Composite parent) {
		compositeContainer = new Composite(parent, SWT.NONE);
		compositeContainer.setLayout(new GridLayout(COLUMNS, false));

		new Label(compositeContainer, SWT.NONE).setText("Server:");
		serverUrlCombo = new Combo(compositeContainer, SWT.DROP_DOWN);
		GridData span = new GridData(SWT.FILL, SWT.CENTER, true, false);
		span.horizontalSpan = COLUMNS - 1;
		serverUrlCombo.setLayoutData(span);
		serverUrlCombo.addModifyListener(e -> updateButtons());
		repositoryLabelEditor = editor("Label:", SWT.NONE);

		Label separator = new Label(compositeContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData line = new GridData(SWT.FILL, SWT.CENTER, true, false);
		line.horizontalSpan = COLUMNS;
		separator.setLayoutData(line);
		Label heading = new Label(compositeContainer, SWT.NONE);
		heading.setText("Repository Authentication");
		GridData headingSpan = new GridData();
		headingSpan.horizontalSpan = COLUMNS;
		heading.setLayoutData(headingSpan);
		repositoryUserNameEditor = editor("User ID:", SWT.NONE);
		repositoryPasswordEditor = editor("Password:", SWT.PASSWORD);
		// A field editor made on a composite gives it a layout of its own: take the page's back.
		compositeContainer.setLayout(new GridLayout(COLUMNS, false));

		if (repository != null) {
			serverUrlCombo.setText(repository.getRepositoryUrl());
			repositoryLabelEditor.setStringValue(repository.getRepositoryLabel());
			AuthenticationCredentials credentials = repository.getCredentials(AuthenticationType.REPOSITORY);
			if (credentials != null) {
				repositoryUserNameEditor.setStringValue(credentials.getUserName());
				repositoryPasswordEditor.setStringValue(credentials.getPassword());
			}
		}

		createAdditionalControls(compositeContainer);

		if (needsValidation) {
			Button validateButton = new Button(compositeContainer, SWT.PUSH);
			validateButton.setText("Validate Settings");
			validateButton.addListener(SWT.Selection, e -> validateSettings());
		}
		setControl(compositeContainer);
	}

	private StringFieldEditor editor(String label, int style) {
		StringFieldEditor editor = new StringFieldEditor("", label, StringFieldEditor.UNLIMITED,
				StringFieldEditor.VALIDATE_ON_KEY_STROKE, compositeContainer) {
			@Override
			protected void valueChanged() {
				super.valueChanged();
				updateButtons();
			}
		};
		editor.fillIntoGrid(compositeContainer, COLUMNS);
		if (style == SWT.PASSWORD) {
			editor.getTextControl(compositeContainer).setEchoChar('*');
		}
		return editor;
	}

	private void updateButtons() {
		if (getContainer() != null && getContainer().getCurrentPage() != null) {
			getContainer().updateButtons();
		}
	}

	/** Runs the validator on a repository of the page's values and shows what it found. */
	protected void validateSettings() {
		final Validator validator = getValidator(createTaskRepository());
		try {
			getContainer().run(true, false, monitor -> {
				try {
					validator.run(monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			setErrorMessage(null);
			setMessage("Repository settings are valid.", IMessageProvider.INFORMATION);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			setErrorMessage(cause instanceof CoreException ? ((CoreException) cause).getStatus().getMessage()
					: String.valueOf(cause));
		} catch (InterruptedException e) {
			// canceled
		}
	}

	public TaskRepository createTaskRepository() {
		TaskRepository created = new TaskRepository(getConnectorKind(), getRepositoryUrl());
		created.setRepositoryLabel(getRepositoryLabel());
		created.setCredentials(AuthenticationType.REPOSITORY,
				new AuthenticationCredentials(getUserName(), getPassword()), true);
		return created;
	}

	/** The repository being edited, or null while a new one is set up. */
	public TaskRepository getRepository() {
		return repository;
	}

	public String getRepositoryUrl() {
		String url = serverUrlCombo.getText().trim();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public String getRepositoryLabel() {
		return repositoryLabelEditor.getStringValue();
	}

	public String getUserName() {
		return repositoryUserNameEditor.getStringValue();
	}

	public String getPassword() {
		return repositoryPasswordEditor.getStringValue();
	}

	public void setUrl(String url) {
		serverUrlCombo.setText(url);
	}

	public void setAnonymous(boolean anonymous) {
		repositoryUserNameEditor.setEnabled(!anonymous, compositeContainer);
		repositoryPasswordEditor.setEnabled(!anonymous, compositeContainer);
	}

	/** Adds the connector's repository templates to the server combo; none are registered here. */
	protected void addRepositoryTemplatesToServerUrlCombo() {
	}

	protected boolean isValidUrl(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	/** Complete with a valid server URL and a user name. */
	@Override
	public boolean isPageComplete() {
		if (compositeContainer == null) {
			return false;
		}
		if (!isValidUrl(getRepositoryUrl())) {
			setErrorMessage("Enter a valid server url.");
			return false;
		}
		if (getUserName().trim().isEmpty()) {
			setErrorMessage("Enter a user id.");
			return false;
		}
		setErrorMessage(null);
		return true;
	}

	/** This page has no anonymous login controls. */
	public void setNeedsAnonymousLogin(boolean needsAnonymousLogin) {
	}

	/** This page has no encoding controls. */
	public void setNeedsEncoding(boolean needsEncoding) {
	}

	/** This page has no time zone controls. */
	public void setNeedsTimeZone(boolean needsTimeZone) {
	}

	public void setNeedsValidation(boolean needsValidation) {
		this.needsValidation = needsValidation;
	}

	/** This page has no proxy controls. */
	public void setNeedsProxy(boolean needsProxy) {
	}
}
