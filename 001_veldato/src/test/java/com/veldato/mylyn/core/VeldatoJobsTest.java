/*
 * Exercises the connector end to end the way Mylyn calls it: queries, opening tickets, editing and
 * submitting them, creating tickets, attaching files, refreshing the configuration, and mapping
 * tickets into the task list. Before each test a VeldatoServer is started on a free port from
 * seed.xml, and after each test it is stopped, so edits made by one test never reach another.
 * Helper methods build a project repository with fixed credentials, read and set root attributes
 * by key, and submit through the test's connector. Ticket 100 in project 5 and ticket 102 in
 * project 6 are the main fixtures.
 */
package com.veldato.mylyn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldato.server.VeldatoServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.internal.tasks.core.data.FileTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.ITask.PriorityLevel;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 4 to 10 through the connector as Mylyn calls it, against the server stand-in. */
public class VeldatoJobsTest {

	private VeldatoServer server;
	private String serverUrl;
	private VeldatoRepositoryConnector connector;
	/**
	 * One monitor is shared by every call; nothing ever cancels it.
	 */
	private final NullProgressMonitor monitor = new NullProgressMonitor();

	@Before
	public void startServer() throws Exception {
		server = new VeldatoServer(getClass().getResourceAsStream("/seed.xml"));
		// Port 0 lets the system choose a free port, and the value returned by start is used as
		// the port in the base URL.
		serverUrl = "http://127.0.0.1:" + server.start(0);
		// A new connector per test also means a new client manager, so no cached attributes
		// survive from an earlier test.
		connector = new VeldatoRepositoryConnector();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private TaskRepository repository(String projectId) {
		// The URL must end in the project path, because validate rejects a URL without it.
		TaskRepository repository = new TaskRepository("veldato", serverUrl + "/api/v1/projects/" + projectId);
		repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials("ann", "pw"), false);
		return repository;
	}

	private TaskData open(String projectId, String ticketId) throws Exception {
		// A fresh connector, as after a restart, so that nothing comes from a cache.
		return new VeldatoRepositoryConnector().getTaskData(repository(projectId), ticketId, monitor);
	}

	private static String value(TaskData data, String key) {
		// getAttribute returns null for an unknown key, so this helper throws a
		// NullPointerException on a missing attribute. Checks for absence therefore call
		// getAttribute directly with assertNull.
		return data.getRoot().getAttribute(key).getValue();
	}

	private static void set(TaskData data, String key, String value) {
		// Like value, this only works for attributes the handler has already created.
		data.getRoot().getAttribute(key).setValue(value);
	}

	private RepositoryResponse submit(TaskData data, String projectId) throws Exception {
		// A null set of old attributes is passed. The test's own connector is used here, so its
		// client cache may hold data from earlier calls in the same test.
		return connector.getTaskDataHandler().postTaskData(repository(projectId), data, null, monitor);
	}

	/**
	 * Collects the ids of root attributes that start with the prefix, with the prefix cut off. For
	 * example, PREFIX_OPERATION followed by "accepted" yields "accepted".
	 */
	private static List<String> prefixed(TaskData data, String prefix) {
		List<String> found = new ArrayList<String>();
		for (String id : data.getRoot().getAttributes().keySet()) {
			if (id.startsWith(prefix)) {
				found.add(id.substring(prefix.length()));
			}
		}
		// The order follows the attribute map, which is why callers sort the result before
		// comparing it.
		return found;
	}

	private Map<String, String> query(String reportId) {
		RepositoryQuery query = new RepositoryQuery("veldato", "q");
		// The report id on the query selects which ticket report the connector lists.
		query.setAttribute("ticketReportId", reportId);
		// A TreeMap sorts by task id, so toString gives a fixed text such as "{100=..., 101=...}".
		final Map<String, String> summaries = new TreeMap<String, String>();
		IStatus status = connector.performQuery(repository("5"), query, new TaskDataCollector() {
			@Override
			public void accept(TaskData taskData) {
				// Every query result must arrive marked as partial.
				assertTrue(taskData.isPartial());
				summaries.put(taskData.getTaskId(), value(taskData, "TITLE"));
			}
		}, null, monitor);
		// A failing query returns an error status instead of throwing, so the status has to be
		// checked here.
		assertTrue(status.isOK());
		return summaries;
	}

	@Test
	public void runAQuery() {
		// Report 70 lists both tickets of project 5, while report 71 lists only ticket 100.
		assertEquals("{100=Cart is empty, 101=Slow search}", query("70").toString());
		assertEquals("{100=Cart is empty}", query("71").toString());
	}

	@Test
	public void openATicket() throws Exception {
		TaskData data = open("5", "100");
		assertEquals("Cart is empty", value(data, "TITLE"));
		// The attribute holds Mylyn's level "P2", not the server's own priority number.
		assertEquals("P2", value(data, "PRIORITY"));
		assertEquals("New", value(data, "STATUS"));
		assertEquals("Shop", value(data, "PROJECT"));
		assertEquals("Ben R.", value(data, "ASSIGNEE"));
		assertEquals("Ann L.", value(data, "REPORTER"));
		// For select attributes, the value is the server id and the options map each id to its
		// label. Here milestone "30" is selected, and option "31" is labelled "Final".
		assertEquals("30", value(data, "MILESTONE"));
		assertEquals("Final", data.getRoot().getAttribute("MILESTONE").getOption("31"));
		assertEquals("Cart", data.getRoot().getAttribute("COMPONENT").getOption("40"));
		assertEquals("Major", data.getRoot().getAttribute("SEVERITY").getOption("50"));
		assertEquals("1.0", data.getRoot().getAttribute("VERSION").getOption("60"));
		// Reassign options are keyed by person id and labelled with the display name.
		assertEquals("Ben R.", data.getRoot().getAttribute("REASSIGN_TO").getOption("2"));
		assertEquals("ACME", value(data, "CUSTOM_FIELD_1_TEXT"));
		// The attribute's label is the project's name for custom field 1, not a fixed text.
		assertEquals("Customer", data.getRoot().getAttribute("CUSTOM_FIELD_1_TEXT").getMetaData().getLabel());
		assertEquals("20", value(data, "CUSTOM_FIELD_2_LIST"));
		assertEquals("Chromium", data.getRoot().getAttribute("CUSTOM_FIELD_2_LIST").getOption("21"));
		// Custom field 3 is inactive in project 5, so no attribute exists for it.
		assertNull(data.getRoot().getAttribute("CUSTOM_FIELD_3_TEXT"));
		assertEquals("4.0", value(data, "INITIAL_ESTIMATE"));
		// This placeholder text stands in for a total when the ticket has no time entries.
		assertEquals("<no time invested>", value(data, "TOTAL_HOURS"));

		// Comments are numbered from 1 under PREFIX_COMMENT, in the order the server returns them.
		TaskCommentMapper comment = TaskCommentMapper.createFrom(data.getRoot().getAttribute(TaskAttribute.PREFIX_COMMENT + "1"));
		assertEquals("Same here.", comment.getText());
		assertEquals("Ben R.", comment.getAuthor().getPersonId());
		TaskAttribute attachment = data.getRoot().getAttribute(TaskAttribute.PREFIX_ATTACHMENT + "1");
		assertEquals("cart.log", attachment.getAttribute(TaskAttribute.ATTACHMENT_FILENAME).getValue());
		// The size is in bytes. The URL is the repository URL followed by the ticket and
		// attachment ids and "/download".
		assertEquals("10", attachment.getAttribute(TaskAttribute.ATTACHMENT_SIZE).getValue());
		assertEquals(repository("5").getRepositoryUrl() + "/tickets/100/attachments/120/download",
				attachment.getAttribute(TaskAttribute.ATTACHMENT_URL).getValue());
	}

	@Test
	public void operationsFollowTheStatus() throws Exception {
		// The offered operations depend on the status. A new ticket offers resolve, accept and
		// keep new, and ticket 101 offers unaccept in place of new.
		assertEquals("[_resolve_as_, accepted, new]", sorted(prefixed(open("5", "100"), TaskAttribute.PREFIX_OPERATION)));
		assertEquals("[_resolve_as_, accepted, unaccepted]", sorted(prefixed(open("5", "101"), TaskAttribute.PREFIX_OPERATION)));
		TaskData resolved = open("6", "102");
		// A resolved ticket offers close, reassign and stay resolved. After closing, only close
		// and reopen remain.
		assertEquals("[_reassign_, closed, resolved]", sorted(prefixed(resolved, TaskAttribute.PREFIX_OPERATION)));
		set(resolved, TaskAttribute.OPERATION, "closed");
		submit(resolved, "6");
		assertEquals("[closed, reopened]", sorted(prefixed(open("6", "102"), TaskAttribute.PREFIX_OPERATION)));
	}

	private static String sorted(List<String> items) {
		// The list is sorted in place, so the comparison no longer depends on attribute order.
		java.util.Collections.sort(items);
		return items.toString();
	}

	@Test
	public void changeATicketAndSubmit() throws Exception {
		// One submit carries field edits, a resolution, a new comment and a time entry. The hours
		// are recorded only because TASK_PERFORMED is also set.
		TaskData data = open("5", "100");
		set(data, "TITLE", "Cart is empty after login");
		set(data, "PRIORITY", "P1");
		set(data, "MILESTONE", "31");
		set(data, "CUSTOM_FIELD_2_LIST", "21");
		set(data, TaskAttribute.OPERATION, "_resolve_as_");
		set(data, "RESOLUTION", "fixed");
		set(data, TaskAttribute.COMMENT_NEW, "Fixed in the cart service.");
		set(data, "HOURS", "1.5");
		set(data, "TASK_PERFORMED", "Debugging");
		RepositoryResponse response = submit(data, "5");
		// Submitting an existing ticket reports TASK_UPDATED, not TASK_CREATED.
		assertEquals(RepositoryResponse.ResponseKind.TASK_UPDATED, response.getReposonseKind());

		TaskData reopened = open("5", "100");
		assertEquals("Cart is empty after login", value(reopened, "TITLE"));
		assertEquals("P1", value(reopened, "PRIORITY"));
		assertEquals("31", value(reopened, "MILESTONE"));
		assertEquals("21", value(reopened, "CUSTOM_FIELD_2_LIST"));
		assertEquals("Resolved", value(reopened, "STATUS"));
		// After a single 1.5-hour entry, the total reads "1.5" instead of the placeholder.
		assertEquals("1.5", value(reopened, "TOTAL_HOURS"));
		// DUE_ON holds whole seconds since the epoch. The expected value parses a local-time date
		// and divides its milliseconds by 1000. The submit leaves the due date unchanged.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2027-01-15").getTime() / 1000,
				Long.parseLong(value(reopened, "DUE_ON")));
		// The new comment is number 2, after the seeded one, and its author is the logged-in user.
		TaskCommentMapper comment = TaskCommentMapper.createFrom(reopened.getRoot().getAttribute(TaskAttribute.PREFIX_COMMENT + "2"));
		assertEquals("Fixed in the cart service.", comment.getText());
		assertEquals("Ann L.", comment.getAuthor().getPersonId());
	}

	@Test
	public void aChangedTextOfCustomField1IsKept() throws Exception {
		TaskData data = open("5", "100");
		set(data, "CUSTOM_FIELD_1_TEXT", "ACME Europe");
		submit(data, "5");
		// The edited text of custom field 1 survives a fresh open, so the value really reached the
		// server.
		assertEquals("ACME Europe", value(open("5", "100"), "CUSTOM_FIELD_1_TEXT"));
		try {
			// Saving a value the server refuses has to throw, and the message has to quote the
			// refused value.
			connector.getClientManager().getVeldatoClient(repository("5")).saveCustomField("99", "Initech", monitor);
			fail("a value the server refused was taken as saved");
		} catch (VeldatoPluginException e) {
			assertEquals("Could not edit the Custom Field with the value: Initech", e.getMessage());
		}
	}

	@Test
	public void acceptAndReassign() throws Exception {
		TaskData data = open("5", "100");
		set(data, TaskAttribute.OPERATION, "accepted");
		// Accepting sets the status to Accepted and assigns the ticket to the logged-in user.
		submit(data, "5");
		TaskData accepted = open("5", "100");
		assertEquals("Accepted", value(accepted, "STATUS"));
		assertEquals("Ann L.", value(accepted, "ASSIGNEE"));
		set(accepted, TaskAttribute.OPERATION, "_reassign_");
		set(accepted, "REASSIGN_TO", "2");
		submit(accepted, "5");
		assertEquals("Ben R.", value(open("5", "100"), "ASSIGNEE"));
	}

	@Test
	public void anEmptyCommentAndHoursWithoutTaskPostNothing() throws Exception {
		TaskData data = open("5", "100");
		set(data, TaskAttribute.COMMENT_NEW, "  ");
		set(data, "HOURS", "2.0");
		submit(data, "5");
		TaskData reopened = open("5", "100");
		assertNull(reopened.getRoot().getAttribute(TaskAttribute.PREFIX_COMMENT + "2"));
		assertEquals("<no time invested>", value(reopened, "TOTAL_HOURS"));
	}

	@Test
	public void withoutTimeTrackingNoEstimatesOrHours() throws Exception {
		TaskData data = open("6", "102");
		// Project 6 has no time tracking, so the estimate and hours attributes are absent. It also
		// has no milestone attribute and no custom field 3 list.
		assertNull(data.getRoot().getAttribute("INITIAL_ESTIMATE"));
		assertNull(data.getRoot().getAttribute("HOURS"));
		assertNull(data.getRoot().getAttribute("MILESTONE"));
		assertNull(data.getRoot().getAttribute("CUSTOM_FIELD_3_LIST"));
		set(data, "TITLE", "Phone list 2027");
		set(data, TaskAttribute.COMMENT_NEW, "Done.");
		// Submitting still works when those attributes are absent.
		submit(data, "6");
		assertEquals("Phone list 2027", value(open("6", "102"), "TITLE"));
	}

	@Test
	public void createATicket() throws Exception {
		TaskRepository repository = repository("5");
		// An empty task id marks the data as a ticket not yet on the server.
		TaskData data = new TaskData(connector.getTaskDataHandler().getAttributeMapper(repository), "veldato",
				repository.getRepositoryUrl(), "");
		// Initialising fills in defaults: priority P3 and an estimate of "0.0".
		assertTrue(connector.getTaskDataHandler().initializeTaskData(repository, data, null, monitor));
		assertEquals("P3", value(data, "PRIORITY"));
		assertEquals("0.0", value(data, "INITIAL_ESTIMATE"));
		set(data, "TITLE", "Add a wish list");
		set(data, "DESCRIPTION", "Customers ask for it.");
		set(data, "CUSTOM_FIELD_1_TEXT", "Globex");
		set(data, "CUSTOM_FIELD_2_LIST", "21");
		set(data, "DUE_ON", String.valueOf(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2027-03-01").getTime() / 1000));
		RepositoryResponse response = submit(data, "5");
		// A new ticket reports TASK_CREATED, and the response's task id is then used to open it.
		assertEquals(RepositoryResponse.ResponseKind.TASK_CREATED, response.getReposonseKind());

		TaskData created = open("5", response.getTaskId());
		assertEquals("Add a wish list", value(created, "TITLE"));
		assertEquals("P3", value(created, "PRIORITY"));
		assertEquals("New", value(created, "STATUS"));
		assertEquals("Ann L.", value(created, "REPORTER"));
		// The server assigns the ticket number; it is not taken from the submitted data.
		assertEquals("3", value(created, "NUMBER"));
		assertEquals("Globex", value(created, "CUSTOM_FIELD_1_TEXT"));
		assertEquals("21", value(created, "CUSTOM_FIELD_2_LIST"));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2027-03-01").getTime() / 1000,
				Long.parseLong(value(created, "DUE_ON")));
	}

	@Test
	public void attachAFileWithAndWithoutAComment() throws Exception {
		File file = File.createTempFile("notes", ".txt");
		// The content is 15 bytes, and that size is checked on the uploaded attachment below.
		Files.write(file.toPath(), "%PDF-1.4 twelve".getBytes("UTF-8"));
		TaskTask task = new TaskTask("veldato", repository("5").getRepositoryUrl(), "101");
		FileTaskAttachmentSource source = new FileTaskAttachmentSource(file);
		source.setContentType("text/plain");
		// Posting without a comment attaches the file to the ticket. Posting with a comment
		// creates that comment and attaches the file to it.
		connector.getTaskAttachmentHandler().postContent(repository("5"), task, source, null, null, monitor);
		connector.getTaskAttachmentHandler().postContent(repository("5"), task, source, "See the notes.", null, monitor);

		TaskData data = open("5", "101");
		TaskCommentMapper comment = TaskCommentMapper.createFrom(data.getRoot().getAttribute(TaskAttribute.PREFIX_COMMENT + "1"));
		assertEquals("See the notes.", comment.getText());
		// Attachment 1 is the one on comment 1; attachment 2 is the one on the ticket itself.
		TaskAttribute onComment = data.getRoot().getAttribute(TaskAttribute.PREFIX_ATTACHMENT + "1");
		assertEquals("Attached to Comment number 1", TaskAttachmentMapper.createFrom(onComment).getDescription());
		TaskAttribute onTicket = data.getRoot().getAttribute(TaskAttribute.PREFIX_ATTACHMENT + "2");
		assertEquals("Attached to the Ticket", TaskAttachmentMapper.createFrom(onTicket).getDescription());
		assertEquals(file.getName(), onTicket.getAttribute(TaskAttribute.ATTACHMENT_FILENAME).getValue());
		assertEquals("15", onTicket.getAttribute(TaskAttribute.ATTACHMENT_SIZE).getValue());
		String url = onTicket.getAttribute(TaskAttribute.ATTACHMENT_URL).getValue();
		java.net.HttpURLConnection download = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		// Downloading needs Basic authentication with the repository user. The bytes must come
		// back unchanged.
		download.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("ann:pw".getBytes()));
		assertEquals("%PDF-1.4 twelve", new String(download.getInputStream().readAllBytes(), "UTF-8"));
	}

	@Test
	public void refreshTheConfiguration() throws Exception {
		TaskRepository repository = repository("5");
		VeldatoClient client = connector.getClientManager().getVeldatoClient(repository);
		// A new client holds no attributes until the configuration is refreshed.
		assertFalse(client.hasAttributes());
		connector.updateRepositoryConfiguration(repository, monitor);
		assertTrue(client.hasAttributes());
		assertEquals(2, client.getMilestones().size());
		assertEquals("Shop", client.getCurrentProjectTitle(monitor));
		long first = client.getData().lastUpdate;
		// The short pause lets the second lastUpdate differ from the first.
		Thread.sleep(5);
		connector.updateRepositoryConfiguration(repository, monitor);
		assertTrue(client.getData().lastUpdate > first);
	}

	@Test
	public void showTasksInTheTaskList() throws Exception {
		TaskRepository repository = repository("5");
		TaskData data = open("5", "100");
		TaskTask task = new TaskTask("veldato", repository.getRepositoryUrl(), "100");
		// A new task has no modification date, so it never equals the ticket's and counts as
		// changed.
		assertTrue(connector.hasTaskChanged(repository, task, data));
		connector.updateTaskFromTaskData(repository, task, data);
		assertEquals("Cart is empty", task.getSummary());
		// The mapper's getPriorityLevel override turns the value "P2" into the task's priority.
		assertEquals(PriorityLevel.P2.toString(), task.getPriority());
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-02 10:30:00"), task.getModificationDate());
		assertNotNull(task.getCreationDate());
		// Once the data has been applied, the same data no longer counts as a change.
		assertFalse(connector.hasTaskChanged(repository, task, data));
		// Ticket 101 has a different modification date, so it counts as changed for this task.
		assertTrue(connector.hasTaskChanged(repository, task, open("5", "101")));
	}
}
