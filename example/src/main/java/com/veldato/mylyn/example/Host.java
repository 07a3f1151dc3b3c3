/*
 * Loads the core and UI plug-ins without the Eclipse workbench, then runs one command and prints
 * key: value lines. main starts an Equinox framework and hands its context to run. run starts the
 * core activator, builds the connector, connector UI and editor page factory from the classes
 * named in the UI bundle's plugin.xml, and then starts the UI activator. It next registers a
 * repository built from the first three arguments and dispatches on the fourth. The fields are set
 * only in run, so every command helper depends on run having set them up first. A CoreException
 * ends the process with status 1.
 */
package com.veldato.mylyn.example;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.internal.tasks.core.data.FileTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.data.TaskOperation;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPageFactory;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorInput;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskRepositoryPage;
import org.eclipse.mylyn.tasks.ui.wizards.RepositoryQueryWizard;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Does what Eclipse with Mylyn does for the two plug-ins, then runs one command:
 * Host REPOSITORY_URL USER PASSWORD settings|query|sync ID|open ID|submit ID K=V...|new K=V...|attach ID FILE [COMMENT]|refresh
 */
public class Host {

	/**
	 * One monitor shared by every connector call; it never reports cancellation.
	 */
	private final NullProgressMonitor monitor = new NullProgressMonitor();
	private AbstractRepositoryConnector connector;
	private AbstractRepositoryConnectorUi connectorUi;
	private AbstractTaskEditorPageFactory pageFactory;
	private TaskRepository repository;

	/**
	 * Only a CoreException is turned into an error line and status 1. Any other exception leaves
	 * main after finally has stopped the framework, without reaching System.exit.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> configuration = new HashMap<String, String>();
		configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
		Framework framework = new EquinoxFactory().newFramework(configuration);
		framework.start();
		int status = 0;
		try {
			new Host().run(framework.getBundleContext(), args);
		} catch (CoreException e) {
			System.out.println("error: " + e.getStatus().getMessage());
			status = 1;
		} finally {
			framework.stop();
		}
		System.exit(status);
	}

	/**
	 * Arguments are positional: 0 repository URL, 1 user, 2 password, 3 command, 4 and on the
	 * command's own arguments; with fewer than four, args[3] throws. An unknown command does the
	 * setup and then prints nothing.
	 */
	private void run(BundleContext context, String[] args) throws Exception {
		String command = args[3];
		if (command.equals("settings") || command.equals("query")) {
			Display.getDefault(); // the windows need the display, which the workbench has from its start
		}
		// The core activator must run before the connector is built, and the UI activator only
		// after it, the same order the UI tests use.
		activator("com.veldato.mylyn.core").start(context);
		// Turns the UI bundle's manifest URL into the URL of plugin.xml in the same jar, for
		// example jar:file:/lib/ui.jar!/META-INF/MANIFEST.MF becomes
		// jar:file:/lib/ui.jar!/plugin.xml.
		URL pluginXml = new URL(manifest("com.veldato.mylyn.ui").toString().replace("META-INF/MANIFEST.MF", "plugin.xml"));
		Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml.openStream());
		connector = (AbstractRepositoryConnector) create(plugin, "connectorCore");
		connectorUi = (AbstractRepositoryConnectorUi) create(plugin, "connectorUi");
		pageFactory = (AbstractTaskEditorPageFactory) create(plugin, "pageFactory");
		activator("com.veldato.mylyn.ui").start(context);

		// args[0] is taken whole as the repository URL, so it must already be the URL the
		// connector expects for a project.
		repository = new TaskRepository(connector.getConnectorKind(), args[0]);
		repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials(args[1], args[2]), false);
		// Registered with the shared repository manager before any command runs.
		TasksUi.getRepositoryManager().addRepository(repository);
		if (command.equals("settings")) {
			settings();
		} else if (command.equals("query")) {
			RepositoryQueryWizard wizard = (RepositoryQueryWizard) connectorUi.getQueryWizard(repository, null);
			if (open(wizard)) {
				IRepositoryQuery query = wizard.getQuery();
				print("summary", query.getSummary());
				print("url", query.getUrl());
				print("ticketReportId", query.getAttribute("ticketReportId"));
			}
		} else if (command.equals("sync")) {
			// An ad hoc query that carries only the report id from args[4].
			RepositoryQuery query = new RepositoryQuery(connector.getConnectorKind(), "sync");
			query.setAttribute("ticketReportId", args[4]);
			// Each task found is printed from the collector, then the message of the status that
			// performQuery returns.
			print("status", connector.performQuery(repository, query, new TaskDataCollector() {
				@Override
				public void accept(TaskData taskData) {
					// A new local task per result; updateTaskFromTaskData copies the summary and
					// priority that are printed next.
					TaskTask task = new TaskTask(connector.getConnectorKind(), repository.getRepositoryUrl(), taskData.getTaskId());
					connector.updateTaskFromTaskData(repository, task, taskData);
					print(task.getTaskId(), task.getSummary() + " (" + task.getPriority() + ")");
				}
			}, null, monitor).getMessage());
		} else if (command.equals("open")) {
			open(args[4]);
		} else if (command.equals("submit")) {
			// Fetches the task's current data, overwrites the attributes named from args[5] on,
			// and posts the whole data back.
			TaskData data = connector.getTaskData(repository, args[4], monitor);
			set(data, args, 5);
			RepositoryResponse response = connector.getTaskDataHandler().postTaskData(repository, data, null, monitor);
			print("response", response.getReposonseKind() + " " + response.getTaskId());
		} else if (command.equals("new")) {
			// An empty task id marks data for a task that does not exist yet.
			TaskData data = new TaskData(connector.getTaskDataHandler().getAttributeMapper(repository),
					connector.getConnectorKind(), repository.getRepositoryUrl(), "");
			// Must come before set, because initializeTaskData creates the attributes that set
			// looks up; otherwise set would throw for each name.
			connector.getTaskDataHandler().initializeTaskData(repository, data, null, monitor);
			set(data, args, 4);
			print("id", connector.getTaskDataHandler().postTaskData(repository, data, null, monitor).getTaskId());
		} else if (command.equals("attach")) {
			File file = new File(args[5]);
			FileTaskAttachmentSource source = new FileTaskAttachmentSource(file);
			// probeContentType may return null, in which case the content type falls back to
			// application/octet-stream.
			String type = Files.probeContentType(file.toPath());
			source.setContentType(type != null ? type : "application/octet-stream");
			// The task object only carries the id from args[4]; the optional comment comes from
			// args[6].
			TaskTask task = new TaskTask(connector.getConnectorKind(), repository.getRepositoryUrl(), args[4]);
			connector.getTaskAttachmentHandler().postContent(repository, task, source, args.length > 6 ? args[6] : null,
					null, monitor);
			print("attached", file.getName());
		} else if (command.equals("refresh")) {
			connector.updateRepositoryConfiguration(repository, monitor);
			print("refreshed", repository.getRepositoryUrl());
		}
	}

	/** The manifest of the bundle in its jar, as Equinox reads it. */
	private static URL manifest(String symbolicName) throws Exception {
		// Scans every manifest visible to Host's class loader and returns the first one whose
		// symbolic name matches.
		Enumeration<URL> manifests = Host.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (manifests.hasMoreElements()) {
			URL manifest = manifests.nextElement();
			try (InputStream in = manifest.openStream()) {
				String name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
				// The header may carry directives, so only the part before the first semicolon is
				// compared, for example "com.veldato.mylyn.ui; singleton:=true" gives
				// "com.veldato.mylyn.ui".
				if (name != null && name.split(";")[0].trim().equals(symbolicName)) {
					return manifest;
				}
			}
		}
		throw new IllegalStateException("no bundle " + symbolicName);
	}

	/** The activator that the manifest of the bundle names. */
	private static BundleActivator activator(String symbolicName) throws Exception {
		// The activator class is loaded through Host's own class loader with Class.forName; a
		// manifest without a Bundle-Activator header makes that call fail.
		try (InputStream in = manifest(symbolicName).openStream()) {
			String activator = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);
			return (BundleActivator) Class.forName(activator).getDeclaredConstructor().newInstance();
		}
	}

	/**
	 * Instantiates the class attribute of the first element with the given tag name through its
	 * no-argument constructor; a missing element leaves item(0) null and the call fails.
	 */
	private static Object create(Document plugin, String element) throws Exception {
		Element declaration = (Element) plugin.getElementsByTagName(element).item(0);
		return Class.forName(declaration.getAttribute("class")).getDeclaredConstructor().newInstance();
	}

	/**
	 * A one-element array holds the result, because the anonymous wizard can only assign into a
	 * final reference.
	 */
	private void settings() {
		final ITaskRepositoryPage page = connectorUi.getSettingsPage(null);
		final TaskRepository[] made = new TaskRepository[1];
		Wizard wizard = new Wizard() {
			@Override
			public boolean performFinish() {
				made[0] = page.createTaskRepository();
				return true;
			}
		};
		wizard.setNeedsProgressMonitor(true);
		wizard.addPage(page);
		// The dialog returns OK only when Finish was pressed; on Cancel nothing is printed.
		if (open(wizard)) {
			print("url", made[0].getRepositoryUrl());
			print("label", made[0].getRepositoryLabel());
			print("user", made[0].getCredentials(AuthenticationType.REPOSITORY).getUserName());
		}
	}

	/**
	 * Blocks in the dialog's event loop until it closes, and is true only when it closed with OK.
	 */
	private static boolean open(IWizard wizard) {
		return new WizardDialog(new Shell(Display.getDefault()), wizard).open() == WizardDialog.OK;
	}

	/**
	 * Prints each root attribute by the kind its id prefix marks. Comments, attachments and
	 * operations are read through their mappers; any other attribute prints as id (label): values,
	 * plus its options map when it has one, e.g. id (Label): [A] {1=A}. The last line prints the
	 * factory's page text if the factory accepts a task with this id, otherwise "none".
	 */
	private void open(String taskId) throws CoreException {
		TaskData data = connector.getTaskData(repository, taskId, monitor);
		for (TaskAttribute attribute : data.getRoot().getAttributes().values()) {
			String id = attribute.getId();
			if (id.startsWith(TaskAttribute.PREFIX_COMMENT)) {
				TaskCommentMapper comment = TaskCommentMapper.createFrom(attribute);
				print("comment " + comment.getNumber(), comment.getAuthor().getPersonId() + ": " + comment.getText());
			} else if (id.startsWith(TaskAttribute.PREFIX_ATTACHMENT)) {
				TaskAttachmentMapper attachment = TaskAttachmentMapper.createFrom(attribute);
				print("attachment " + attachment.getAttachmentId(), attachment.getFileName() + ", " + attachment.getLength()
						+ " bytes, " + attachment.getDescription() + ", " + attachment.getUrl());
			} else if (id.startsWith(TaskAttribute.PREFIX_OPERATION)) {
				TaskOperation operation = TaskOperation.createFrom(attribute);
				print("operation " + operation.getOperationId(), operation.getLabel());
			} else {
				String options = attribute.getOptions().isEmpty() ? "" : " " + attribute.getOptions();
				print(id + " (" + attribute.getMetaData().getLabel() + ")", attribute.getValues() + options);
			}
		}
		TaskTask task = new TaskTask(connector.getConnectorKind(), repository.getRepositoryUrl(), taskId);
		print("editor page", pageFactory.canCreatePageFor(new TaskEditorInput(repository, task)) ? pageFactory.getPageText() : "none");
	}

	/**
	 * Each argument from index from on is name=value, split at the first "=" only, so "x=a=b" sets
	 * x to "a=b". An unknown name throws IllegalArgumentException, and an argument without "="
	 * fails at pair[1]; main catches neither.
	 */
	private static void set(TaskData data, String[] args, int from) {
		for (int i = from; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			TaskAttribute attribute = data.getRoot().getAttribute(pair[0]);
			if (attribute == null) {
				throw new IllegalArgumentException("no attribute " + pair[0]);
			}
			attribute.setValue(pair[1]);
		}
	}

	private static void print(String key, String value) {
		System.out.println(key + ": " + value);
	}
}
