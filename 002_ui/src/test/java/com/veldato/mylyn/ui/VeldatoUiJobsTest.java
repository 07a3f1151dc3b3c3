/*
 * Runs the UI plug-in against a local HTTP server that is seeded from an XML file. The class setup
 * creates the SWT display, starts the server, boots an Equinox framework, and starts the core and
 * UI activators by hand against its bundle context. The tests then build wizards without opening
 * them, fill their widgets by child index and fire events by hand, and check the results through
 * the page and wizard APIs. All tests share the static server URL and connector, so the order
 * inside startHost decides what every test sees.
 */
package com.veldato.mylyn.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veldato.mylyn.core.VeldatoClient;
import com.veldato.mylyn.core.VeldatoCorePlugin;
import com.veldato.mylyn.core.VeldatoRepositoryConnector;
import com.veldato.mylyn.ui.editor.VeldatoTaskEditorPageFactory;
import com.veldato.mylyn.ui.wizard.VeldatoQueryPage;
import com.veldato.server.VeldatoServer;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask.SynchronizationState;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.ui.TaskRepositoryLocationUiFactory;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorInput;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskRepositoryPage;
import org.eclipse.mylyn.tasks.ui.wizards.NewTaskWizard;
import org.eclipse.mylyn.tasks.ui.wizards.RepositoryQueryWizard;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/** The UI plug-in's jobs, under a display, against the server stand-in. */
public class VeldatoUiJobsTest {

	/**
	 * Started once for the whole class and stopped in stopHost; every repository URL in the tests
	 * points at it.
	 */
	private static VeldatoServer server;
	private static String serverUrl;
	private static Framework framework;
	/**
	 * Created after the core plug-in has started, and startingTheUiWiresTheConnector expects the
	 * core plug-in to hand out this same instance.
	 */
	private static VeldatoRepositoryConnector connector;

	@BeforeClass
	public static void startHost() throws Exception {
		// Creates the display on the test thread before any Shell or wizard is built, since SWT
		// widgets must be made on the display's thread.
		Display.getDefault();
		// The relative path resolves against the working directory, so the tests must run from the
		// module folder; the stream is closed as soon as the constructor returns, so the server
		// has to read the seed there.
		try (FileInputStream seed = new FileInputStream("../stubs/veldato-server/seed.xml")) {
			server = new VeldatoServer(seed);
		}
		// The value returned by start becomes the port part of the URL.
		serverUrl = "http://127.0.0.1:" + server.start(0);
		Map<String, String> configuration = new HashMap<String, String>();
		// A fresh temporary storage folder per run, so the framework starts without state from
		// earlier runs.
		configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
		framework = new EquinoxFactory().newFramework(configuration);
		// The framework must be started before getBundleContext, because OSGi gives a bundle
		// context only to a bundle that is starting, active or stopping.
		framework.start();
		BundleContext context = framework.getBundleContext();
		// The activators are called directly with the system bundle's context instead of being
		// installed as bundles; core goes first, then the connector, then the UI, which is the
		// order the wiring test relies on.
		new VeldatoCorePlugin().start(context);
		connector = new VeldatoRepositoryConnector();
		new VeldatoUiPlugin().start(context);
	}

	@AfterClass
	public static void stopHost() throws Exception {
		// The framework stops before the server; the display is left alive.
		framework.stop();
		server.stop();
	}

	/**
	 * Builds a repository for one project of the local server, for example project 10 gives
	 * serverUrl + "/api/v1/projects/10"; the false flag means the password is not saved.
	 */
	private static TaskRepository repository(String projectId) {
		TaskRepository repository = new TaskRepository("veldato", serverUrl + "/api/v1/projects/" + projectId);
		repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials("alice", "alice-pw"), false);
		return repository;
	}

	/**
	 * Checks that the UI start set a UI location factory on the connector, and that the client
	 * manager caches one client per repository until the repository manager drops it.
	 */
	@Test
	public void startingTheUiWiresTheConnector() {
		assertSame(connector, VeldatoCorePlugin.getDefault().getConnector());
		assertTrue(connector.getClientManager().getTaskRepositoryLocationFactory() instanceof TaskRepositoryLocationUiFactory);
		TaskRepository repository = repository("10");
		TasksUi.getRepositoryManager().addRepository(repository);
		VeldatoClient client = connector.getClientManager().getVeldatoClient(repository);
		assertSame(client, connector.getClientManager().getVeldatoClient(repository));
		((TaskRepositoryManager) TasksUi.getRepositoryManager()).removeRepository(repository);
		// After removal the cached client is gone, so asking again builds a new one.
		assertNotSame(client, connector.getClientManager().getVeldatoClient(repository));
	}

	/** The settings page in a wizard dialog; the wizard keeps the page's repository on finish. */
	private static class SettingsWizard extends Wizard {
		/**
		 * Page from the connector UI; a null repository gives a blank page for a new repository,
		 * while a repository fills the page from its settings.
		 */
		final ITaskRepositoryPage page;
		/**
		 * Null until performFinish runs.
		 */
		TaskRepository finished;

		SettingsWizard(TaskRepository repository) {
			page = new VeldatoConnectorUi().getSettingsPage(repository);
			addPage(page);
			// Makes the dialog build a progress monitor part, which the page needs before it can
			// run work through the wizard container.
			setNeedsProgressMonitor(true);
		}

		@Override
		public boolean performFinish() {
			finished = page.createTaskRepository();
			return true;
		}

		/**
		 * create builds the dialog's controls without entering its event loop, so the test can
		 * drive the widgets at once. The returned array is the page's top-level children, and the
		 * tests address them by position (1 URL combo, 7 user, 9 password, 11 projects, 12
		 * validate button), so any change to the page's layout order shifts these indexes.
		 */
		Control[] open() {
			new WizardDialog(new Shell(Display.getDefault()), this).create();
			return ((Composite) page.getControl()).getChildren();
		}
	}

	@Test
	public void setUpARepository() {
		SettingsWizard wizard = new SettingsWizard(null);
		Control[] controls = wizard.open();
		((Combo) controls[1]).setText(serverUrl);
		((Text) controls[7]).setText("alice");
		((Text) controls[9]).setText("alice-pw");
		// setText does not raise focus events, so the focus-out that makes the page load the
		// project list is fired by hand.
		controls[9].notifyListeners(SWT.FocusOut, new Event());

		Combo projects = (Combo) controls[11];
		// The first project is selected by default, so the URL ends in /10; choosing index 1
		// (Intranet) switches it to /11, as the finish checks below confirm.
		assertArrayEquals(new String[] { "Webshop", "Intranet" }, projects.getItems());
		assertEquals(serverUrl + "/api/v1/projects/10", wizard.page.getRepositoryUrl());
		assertTrue(wizard.page.isPageComplete());
		projects.select(1);
		assertTrue(wizard.page.isPageComplete());

		// Stands in for a click on the validate button; on success the page shows a message and no
		// error.
		controls[12].notifyListeners(SWT.Selection, new Event());
		assertNull(wizard.page.getErrorMessage());
		assertEquals("Repository settings are valid.", wizard.page.getMessage());

		// performFinish is called directly instead of pressing Finish, so the wizard stores the
		// page's new repository in finished.
		assertTrue(wizard.performFinish());
		assertEquals(serverUrl + "/api/v1/projects/11", wizard.finished.getRepositoryUrl());
		assertEquals("Intranet", wizard.finished.getRepositoryLabel());
		assertEquals("alice", wizard.finished.getCredentials(AuthenticationType.REPOSITORY).getUserName());

		// Reopening on the finished repository must restore URL, user, password and the chosen
		// project's URL into the fields.
		SettingsWizard edit = new SettingsWizard(wizard.finished);
		Control[] edited = edit.open();
		assertEquals(serverUrl, ((Combo) edited[1]).getText());
		assertEquals("alice", ((Text) edited[7]).getText());
		assertEquals("alice-pw", ((Text) edited[9]).getText());
		assertEquals(serverUrl + "/api/v1/projects/11", edit.page.getRepositoryUrl());
	}

	@Test
	public void theSettingsPageRefusesWhatItCannotUse() {
		// Without the focus-out no project list is loaded, so the page stays incomplete with the
		// no-project error.
		SettingsWizard wizard = new SettingsWizard(null);
		Control[] controls = wizard.open();
		((Combo) controls[1]).setText(serverUrl);
		((Text) controls[7]).setText("alice");
		((Text) controls[9]).setText("alice-pw");
		assertFalse(wizard.page.isPageComplete());
		assertEquals("There is no Project selected!", wizard.page.getErrorMessage());

		((Button) controls[12]).notifyListeners(SWT.Selection, new Event());
		// With no project chosen the URL is still the bare server URL, so validating fails to find
		// a project id in it.
		assertTrue(wizard.page.getErrorMessage().endsWith("Cannot get the Project id from url"));

		((Combo) controls[1]).setText("ftp://127.0.0.1/");
		((Text) controls[7]).setText("alice");
		// Changing the URL to the ftp scheme must still leave the page incomplete.
		assertFalse(wizard.page.isPageComplete());
	}

	/**
	 * Builds a query from the second ticket report, checks its summary, URL and report id, and
	 * checks that reopening the wizard shows that report. It then runs the query through the
	 * connector and expects only ticket 100.
	 */
	@Test
	public void makeAQueryFromATicketReport() {
		TaskRepository repository = repository("10");
		RepositoryQueryWizard wizard = (RepositoryQueryWizard) new VeldatoConnectorUi().getQueryWizard(repository, null);
		new WizardDialog(new Shell(Display.getDefault()), wizard).create();
		// Child 1 of the query page is the report combo; like the settings page, this index
		// follows the page's layout order.
		Combo reports = (Combo) ((Composite) wizard.getPages()[0].getControl()).getChildren()[1];
		assertArrayEquals(new String[] { "All tickets", "New tickets" }, reports.getItems());
		reports.select(1);
		assertTrue(wizard.performFinish());

		IRepositoryQuery query = wizard.getQuery();
		assertEquals("New tickets", query.getSummary());
		assertEquals("/ticket_reports/71/generate.xml", query.getUrl());
		assertEquals("71", query.getAttribute("ticketReportId"));
		RepositoryQueryWizard edit = (RepositoryQueryWizard) new VeldatoConnectorUi().getQueryWizard(repository, query);
		new WizardDialog(new Shell(Display.getDefault()), edit).create();
		assertEquals("New tickets", ((Combo) ((Composite) edit.getPages()[0].getControl()).getChildren()[1]).getText());
		// A TreeMap keeps ids sorted, so toString gives a stable text such as {100=Checkout fails
		// for guests}.
		final Map<String, String> found = new TreeMap<String, String>();
		// The null argument is the synchronization session, which this call runs without.
		connector.performQuery(repository, query, new TaskDataCollector() {
			@Override
			public void accept(TaskData taskData) {
				found.put(taskData.getTaskId(), taskData.getRoot().getAttribute("TITLE").getValue());
			}
		}, null, new NullProgressMonitor());
		assertEquals("{100=Checkout fails for guests}", found.toString());
	}

	/**
	 * The factory must accept a task of the veldato kind, including a new task (id 900) marked
	 * OUTGOING_NEW that the server does not have yet, and refuse a task of any other kind.
	 */
	@Test
	public void theEditorPageFactoryTakesVeldatoTasks() {
		VeldatoTaskEditorPageFactory factory = new VeldatoTaskEditorPageFactory();
		TaskRepository repository = repository("10");
		assertTrue(factory.canCreatePageFor(new TaskEditorInput(repository, new TaskTask("veldato", repository.getRepositoryUrl(), "100"))));
		TaskTask created = new TaskTask("veldato", repository.getRepositoryUrl(), "900");
		created.setSynchronizationState(SynchronizationState.OUTGOING_NEW);
		assertTrue(factory.canCreatePageFor(new TaskEditorInput(repository, created)));
		assertFalse(factory.canCreatePageFor(new TaskEditorInput(repository, new TaskTask("other", "http://other", "1"))));
		assertEquals("Veldato", factory.getPageText());
	}

	@Test
	public void theConnectorUiOffersItsWizardsAndPages() {
		VeldatoConnectorUi connectorUi = new VeldatoConnectorUi();
		TaskRepository repository = repository("10");
		// A null selection is passed; the connector UI must still give a NewTaskWizard.
		assertTrue(connectorUi.getNewTaskWizard(repository, null) instanceof NewTaskWizard);
		assertEquals("Ticket", connectorUi.getTaskKindLabel(null));
		assertTrue(connectorUi.hasSearchPage());
		assertTrue(connectorUi.getSearchPage(repository, null) instanceof VeldatoQueryPage);
	}
}
