/*
 * Connects Mylyn to a Veldato server. It turns task URLs into repository URLs and ticket ids by
 * splitting at the ticket path, and builds them back the same way. Reading and writing tickets
 * goes to the task data handler, and files go to the attachment handler. Queries and configuration
 * refreshes use the per-repository client kept by the client manager. Task list fields come from a
 * TaskMapper whose priority is read straight from the attribute value.
 */
package com.veldato.mylyn.core;

import com.veldato.webservice.beans.TicketBean;

import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITask.PriorityLevel;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.data.TaskMapper;
import org.eclipse.mylyn.tasks.core.sync.ISynchronizationSession;

/**
 * The connector core that Mylyn creates from plugin.xml. Task URLs are the repository URL, then
 * VeldatoClient.TICKET_URL, then the ticket id.
 */
public class VeldatoRepositoryConnector extends AbstractRepositoryConnector {

	public static final String CONNECTOR_KIND = "veldato";

	/**
	 * Each connector owns its own manager, so a newly created connector starts with no cached
	 * clients or attribute data.
	 */
	private final VeldatoClientManager clientManager = new VeldatoClientManager();

	/**
	 * Both handlers get this connector while the fields are initialised, which happens before the
	 * constructor body runs.
	 */
	private final VeldatoTaskDataHandler taskDataHandler = new VeldatoTaskDataHandler(this);

	private final VeldatoAttachmentHandler attachmentHandler = new VeldatoAttachmentHandler(this);

	public VeldatoRepositoryConnector() {
		// The activator is null when the plug-in was never started, as in plain unit tests;
		// registration is then skipped and the connector still works.
		if (VeldatoCorePlugin.getDefault() != null) {
			VeldatoCorePlugin.getDefault().setConnector(this);
		}
	}

	public VeldatoClientManager getClientManager() {
		return clientManager;
	}

	/**
	 * Only clients created after this call use the new factory; clients already in the manager
	 * keep the web location they were built with.
	 */
	public void setTaskRepositoryLocationFactory(TaskRepositoryLocationFactory taskRepositoryLocationFactory) {
		clientManager.setTaskRepositoryLocationFactory(taskRepositoryLocationFactory);
	}

	@Override
	public boolean canCreateNewTask(TaskRepository repository) {
		return true;
	}

	@Override
	public boolean canCreateTaskFromKey(TaskRepository repository) {
		return false;
	}

	@Override
	public String getConnectorKind() {
		return CONNECTOR_KIND;
	}

	@Override
	public String getLabel() {
		return "Veldato";
	}

	@Override
	public VeldatoTaskDataHandler getTaskDataHandler() {
		return taskDataHandler;
	}

	@Override
	public VeldatoAttachmentHandler getTaskAttachmentHandler() {
		return attachmentHandler;
	}

	@Override
	public String getRepositoryUrlFromTaskUrl(String taskUrl) {
		int index = taskUrl == null ? -1 : taskUrl.lastIndexOf(VeldatoClient.TICKET_URL);
		return index < 0 ? null : taskUrl.substring(0, index);
	}

	@Override
	public String getTaskIdFromTaskUrl(String taskUrl) {
		int index = taskUrl == null ? -1 : taskUrl.lastIndexOf(VeldatoClient.TICKET_URL);
		// Everything after the ticket path is the id, so the URL in the example above gives "7".
		return index < 0 ? null : taskUrl.substring(index + VeldatoClient.TICKET_URL.length());
	}

	@Override
	public String getTaskUrl(String repositoryUrl, String taskId) {
		// This is the inverse of the two methods above. The parts are joined without checks, so a
		// null id becomes the text "null".
		return repositoryUrl + VeldatoClient.TICKET_URL + taskId;
	}

	@Override
	public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor) throws CoreException {
		return taskDataHandler.getTaskData(repository, taskId, monitor);
	}

	@Override
	public boolean hasTaskChanged(TaskRepository repository, ITask task, TaskData taskData) {
		Date repositoryDate = getTaskMapping(taskData).getModificationDate();
		// A missing modification date counts as a change, so such tasks are always refreshed.
		// Otherwise the date must equal the stored one exactly, down to the millisecond.
		return repositoryDate == null || !repositoryDate.equals(task.getModificationDate());
	}

	/**
	 * Each ticket of the query's report comes back as partial task data: title, description,
	 * number and priority only.
	 */
	@Override
	public IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector resultCollector,
			ISynchronizationSession event, IProgressMonitor monitor) {
		// Policy.monitorFor turns a null monitor into a usable one, so beginTask and done below
		// need no null checks.
		monitor = Policy.monitorFor(monitor);
		try {
			monitor.beginTask("Querying repository", IProgressMonitor.UNKNOWN);
			VeldatoClient client = clientManager.getVeldatoClient(repository);
			List<TicketBean> tickets = client.search(query, monitor);
			for (TicketBean ticket : tickets) {
				TaskData taskData = taskDataHandler.createInitialTaskData(client, repository, ticket, monitor);
				// The data holds only the report's fields, so it is marked incomplete; the full
				// ticket comes later from getTaskData.
				taskData.setPartial(true);
				resultCollector.accept(taskData);
			}
			return Status.OK_STATUS;
		} catch (OperationCanceledException e) {
			// Cancellation is rethrown so that Mylyn sees it as a cancel rather than as an error
			// status.
			throw e;
		} catch (Exception e) {
			// Any other failure, including a runtime exception, is returned as an error status
			// naming the repository instead of being thrown. The finally block still ends the
			// monitor on every path.
			return VeldatoCorePlugin.toStatus(e, repository);
		} finally {
			monitor.done();
		}
	}

	@Override
	public void updateRepositoryConfiguration(TaskRepository repository, IProgressMonitor monitor) throws CoreException {
		try {
			// This reloads the client's cached attributes, and each call moves the cache's
			// lastUpdate forward.
			clientManager.getVeldatoClient(repository).updateAttributes(monitor, true);
		} catch (VeldatoPluginException e) {
			// Only VeldatoPluginException is wrapped into a CoreException; runtime exceptions pass
			// through unchanged.
			throw new CoreException(VeldatoCorePlugin.toStatus(e, repository));
		}
	}

	@Override
	public void updateTaskFromTaskData(TaskRepository repository, ITask task, TaskData taskData) {
		// The mapper copies the mapped fields, such as summary, priority and dates, from the task
		// data onto the task list entry.
		getTaskMapping(taskData).applyTo(task);
	}

	/**
	 * The priority's value is already Mylyn's level ("P1" to "P5"); TaskMapper would read its
	 * label ("Highest" to "Lowest").
	 */
	@Override
	public TaskMapper getTaskMapping(final TaskData taskData) {
		return new TaskMapper(taskData) {
			@Override
			public PriorityLevel getPriorityLevel() {
				TaskAttribute attribute = taskData.getRoot().getMappedAttribute(TaskAttribute.PRIORITY);
				// A value such as "P2" becomes PriorityLevel.P2. If no priority attribute is
				// mapped, the result is null.
				return attribute == null ? null : PriorityLevel.fromString(attribute.getValue());
			}
		};
	}
}
