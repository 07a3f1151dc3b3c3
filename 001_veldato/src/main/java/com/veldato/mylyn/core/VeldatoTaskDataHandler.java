/*
 * Converts tickets fetched through VeldatoClient into Mylyn TaskData, and converts edited TaskData
 * back into ticket saves or creations. Each task is built in two steps. A create...Attributes
 * method first lays out attributes with types, labels and option lists drawn from the client's
 * cached project data. An update... method then fills their values from a TicketBean, and the full
 * form also adds comments, attachments and the operations allowed from the current status. Which
 * attributes exist depends on the client's settings, so postTaskData repeats the same client
 * checks before reading them back.
 */
package com.veldato.mylyn.core;

import com.veldato.webservice.beans.AttachmentBean;
import com.veldato.webservice.beans.CommentBean;
import com.veldato.webservice.beans.ComponentBean;
import com.veldato.webservice.beans.CustomFieldValueBean;
import com.veldato.webservice.beans.MilestoneBean;
import com.veldato.webservice.beans.PersonBean;
import com.veldato.webservice.beans.SeverityBean;
import com.veldato.webservice.beans.TicketBean;
import com.veldato.webservice.beans.VersionBean;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskOperation;

/**
 * Maps Veldato tickets to Mylyn task data and posts edits back. Attribute keys come from
 * VeldatoAttribute, and dates are stored as epoch seconds.
 */
public class VeldatoTaskDataHandler extends AbstractTaskDataHandler {
	
	/**
	 * Supplies the client manager from which each public entry point gets the VeldatoClient for a
	 * repository; the handler keeps no other state.
	 */
	private VeldatoRepositoryConnector connector;
	/**
	 * The operation ids that updateTaskData registers besides statuses. postTaskData matches the
	 * chosen operation against them; any other id is sent to the server as a status.
	 */
	private static final String REASSIGN_OPERATION = "_reassign_";
	private static final String RESOLVE_AS_OPERATION = "_resolve_as_";

	public VeldatoTaskDataHandler(VeldatoRepositoryConnector connector) {
		this.connector = connector;
	}
	
	/**
	 * Builds a fresh mapper on every call, so createInitialTaskData and createFullTaskData each
	 * create several; the TaskData keeps the one passed to its constructor.
	 */
	public TaskAttributeMapper getAttributeMapper(TaskRepository taskRepository) {
		return new VeldatoAttributeMapper(taskRepository);
	}

	/**
	 * Lays out attributes for a ticket not yet on the server. existingTask is false, so priority
	 * defaults to P3 and the initial estimate to 0.0, and no dates, reporter or new-comment field
	 * exist. The client's cached lists are refreshed first, with a fresh monitor rather than the
	 * caller's, because the option lists come from that cache. Cancellation passes through
	 * unwrapped; every other failure becomes a CoreException.
	 */
	public boolean initializeTaskData(TaskRepository repository,
			TaskData data, ITaskMapping initializationData,
			IProgressMonitor monitor) throws CoreException {
		try {
			VeldatoClient client = this.connector.getClientManager().getVeldatoClient(repository);
			client.updateAttributes(new NullProgressMonitor(), false);
			createDefaultAttributes(this.getAttributeMapper(repository), data, client, false);
			return true;
		} catch (OperationCanceledException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreException(VeldatoCorePlugin.toStatus(e, repository));
		}
	}

	/**
	 * Builds the light form of a ticket, keyed by its ticket id and holding only number, title,
	 * description and priority. The layout comes before the values so that priority already
	 * carries its P1 to P5 options when its value is set.
	 */
	public TaskData createInitialTaskData(VeldatoClient client, TaskRepository repository, TicketBean ticket, IProgressMonitor monitor) throws CoreException {
		try {
			TaskData data = new TaskData(getAttributeMapper(repository), VeldatoRepositoryConnector.CONNECTOR_KIND, repository.getRepositoryUrl(), ticket.getTicketId());
			this.createDefaultInitialAttributes(this.getAttributeMapper(repository), data, client, true);
			this.updateInitialTaskData(repository, this.getAttributeMapper(repository), data, ticket, client, monitor);
			return data;
		} catch (OperationCanceledException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreException(VeldatoCorePlugin.toStatus(e, repository));
		}
	}
	
	/**
	 * Creates only the four attributes that updateInitialTaskData fills. Title, description and
	 * number receive null, so they take their read-only flag from the enum; priority is editable
	 * with its fixed options.
	 */
	public static void createDefaultInitialAttributes(TaskAttributeMapper attributeMapper, TaskData data,
			VeldatoClient client, boolean existingTask) throws VeldatoPluginException {
		createAttribute(data, VeldatoAttribute.TITLE, null);
		createAttribute(data, VeldatoAttribute.DESCRIPTION, null);
		createAttribute(data, VeldatoAttribute.NUMBER, null);
		createPriorityAttribute(data);
	}
	
	/**
	 * This method will set the values of the attributes for the first time the 
	 * ticket is downloaded from the server and stored in the user's local workspace. 
	 * 
	 * @param attributeMapper
	 * @param taskData
	 * @param ticket
	 * @param monitor
	 * @throws VeldatoPluginException
	 */
	public static void updateInitialTaskData(TaskRepository repository, TaskAttributeMapper attributeMapper, TaskData taskData, TicketBean ticket,
			VeldatoClient client, IProgressMonitor monitor) throws VeldatoPluginException {
	
		// Priority goes through getMylynPriority, so a server priority of "4" is stored as "P2".
		setAttributeValue(taskData, VeldatoAttribute.NUMBER.getVeldatoKey(), ticket.getNumber());
		setAttributeValue(taskData, VeldatoAttribute.TITLE.getVeldatoKey(), ticket.getSummary());
		setAttributeValue(taskData, VeldatoAttribute.PRIORITY.getVeldatoKey(), getMylynPriority(ticket.getPriority()));
		setAttributeValue(taskData, VeldatoAttribute.DESCRIPTION.getVeldatoKey(), ticket.getDescription());
	}
	
	/**
	 * Builds the complete form of a ticket, as used by downloadTaskData. existingTask is true, so
	 * created and changed dates, reporter, current estimate, hours and the new-comment field are
	 * laid out. updateTaskData then fills them, together with comments, attachments and
	 * operations.
	 */
	public TaskData createFullTaskData(VeldatoClient client, TaskRepository repository, TicketBean ticket, IProgressMonitor monitor) throws CoreException {
		try {
			TaskData data = new TaskData(getAttributeMapper(repository), VeldatoRepositoryConnector.CONNECTOR_KIND, repository.getRepositoryUrl(), ticket.getTicketId());
			this.createDefaultAttributes(this.getAttributeMapper(repository), data, client, true);
			this.updateTaskData(repository, this.getAttributeMapper(repository), data, ticket, client, monitor);
			return data;
		} catch (OperationCanceledException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreException(VeldatoCorePlugin.toStatus(e, repository));
		}
	}
	
	/**
	 * Lays out the attributes according to the client's cached settings: time tracking, which
	 * option lists are non-empty, and which of the three custom fields are active. postTaskData
	 * reads several of these attributes with getAttribute and dereferences them directly. Any
	 * attribute added here, or made conditional, therefore needs a matching check there.
	 */
	public static void createDefaultAttributes(TaskAttributeMapper attributeMapper, TaskData data, VeldatoClient client, boolean existingTask) throws VeldatoPluginException {
		createAttribute(data, VeldatoAttribute.TITLE, null);
		createAttribute(data, VeldatoAttribute.DESCRIPTION, null);
		
		if (existingTask) {
			// Creation and change dates exist only on server tickets, so a new task never shows
			// them.
			createAttribute(data, VeldatoAttribute.CREATED_AT, true);
			createAttribute(data, VeldatoAttribute.LAST_CHANGED_DATE, true);
		}
		
		// With time tracking on, a new task gets an editable initial estimate set to 0.0. A server
		// ticket also gets the current estimate, an hours field for logging new work starting at
		// 0.0, the task-performed text and the read-only total.
		if (client.timeTrackingEnabled()) {
			TaskAttribute attributeInitialEstimate = createInitialEstimateAttribute(data);
			if (!existingTask) {
				attributeInitialEstimate.setValue("0.0");
			}
		
			if (existingTask) {
				createAttribute(data, VeldatoAttribute.CURRENT_ESTIMATE, false);
			
				TaskAttribute hoursAttribute = createHoursAttribute(data);
				hoursAttribute.setValue("0.0");
				createAttribute(data, VeldatoAttribute.TASK_PERFORMED, false);
				createAttribute(data, VeldatoAttribute.TOTAL_HOURS, true);
			}
		}
		
		// Due-on is created for new and server tickets alike, and postTaskData reads it on both
		// paths.
		createAttribute(data, VeldatoAttribute.DUE_ON, false);
		
		// New tasks start at P3, which postTaskData turns into server priority 6 - 3 = 3.
		TaskAttribute priorityAttribute = createPriorityAttribute(data);
		if (!existingTask) {
			priorityAttribute.setValue("P3");
		}
		
		// Status is read-only; it changes only through the operations that updateTaskData
		// registers.
		createAttribute(data, VeldatoAttribute.STATUS, true);
		
		// The reassign and resolution attributes are always laid out, because the reassign and
		// resolve-as operations name them as associated attributes.
		createReassignToAttribute(data, client);
		createResolutionAttribute(data);
		
		// Each of these helpers creates nothing and returns null when the client's list is null or
		// empty. All four add a blank option, so the field can be left unset.
		createMilestoneAttribute(data, VeldatoAttribute.MILESTONE, client.getMilestones(), true, false);
		createComponentAttribute(data, VeldatoAttribute.COMPONENT, client.getComponents(), true, false);
		createSeverityAttribute(data, VeldatoAttribute.SEVERITY, client.getSeverities(), true, false);
		createVersionAttribute(data, VeldatoAttribute.VERSION, client.getVersions(), true, false);
		
		// An active custom field gets a text attribute or a list attribute, depending on its
		// disposition; any other disposition creates neither. equals is called on the returned
		// disposition, so it must be non-null for an active field. Fields 2 and 3 below follow the
		// same rule with their own keys.
		if (client.getCustomFieldActive("1")) {
			if (client.getCustomFieldDisposition("1").equals("text")) {
				createCustomFieldTextAttribute(data, VeldatoAttribute.CUSTOM_FIELD_1_TEXT, client.getCustomFieldTitle("1"), false);
			} else if (client.getCustomFieldDisposition("1").equals("list")) {
				createCustomFieldListAttribute(data, VeldatoAttribute.CUSTOM_FIELD_1_LIST, client.getCustomFieldValues("1"), client.getCustomFieldTitle("1"), true, false);
			}
		}
		
		if (client.getCustomFieldActive("2")) {
			if (client.getCustomFieldDisposition("2").equals("text")) {
				createCustomFieldTextAttribute(data, VeldatoAttribute.CUSTOM_FIELD_2_TEXT, client.getCustomFieldTitle("2"), false);
			} else if (client.getCustomFieldDisposition("2").equals("list")) {
				createCustomFieldListAttribute(data, VeldatoAttribute.CUSTOM_FIELD_2_LIST, client.getCustomFieldValues("2"), client.getCustomFieldTitle("2"), true, false);
			}
		}
		
		if (client.getCustomFieldActive("3")) {
			if (client.getCustomFieldDisposition("3").equals("text")) {
				createCustomFieldTextAttribute(data, VeldatoAttribute.CUSTOM_FIELD_3_TEXT, client.getCustomFieldTitle("3"), false);
			} else if (client.getCustomFieldDisposition("3").equals("list")) {
				createCustomFieldListAttribute(data, VeldatoAttribute.CUSTOM_FIELD_3_LIST, client.getCustomFieldValues("3"), client.getCustomFieldTitle("3"), true, false);
			}
		}
		
		// Assignee is shown read-only; it changes only through the accept and reassign operations.
		// The reporter exists only for server tickets.
		createAttribute(data, VeldatoAttribute.ASSIGNEE, true);
		if (existingTask) {
			createAttribute(data, VeldatoAttribute.REPORTER, true);
		}
		
		if (existingTask) {
			// The new-comment box exists only for server tickets; postTaskData reads it only on
			// that path and posts it after saving the ticket.
			data.getRoot().createAttribute(TaskAttribute.COMMENT_NEW).getMetaData().setType(TaskAttribute.TYPE_LONG_RICH_TEXT).setReadOnly(false);
		}
		// Holds the operation the user picks; the choices are the PREFIX_OPERATION attributes that
		// updateTaskData adds.
		data.getRoot().createAttribute(TaskAttribute.OPERATION).getMetaData().setType(TaskAttribute.TYPE_OPERATION);
	}

	/**
	 * This method will set the values of the attributes each time the ticket
	 * is downloaded from the server and updated in the user's local workspace. 
	 * 
	 * @param attributeMapper
	 * @param taskData
	 * @param ticket
	 * @param monitor
	 * @throws VeldatoPluginException
	 */
	public void updateTaskData(TaskRepository repository, TaskAttributeMapper attributeMapper, TaskData taskData, TicketBean ticket, VeldatoClient client,
			IProgressMonitor monitor) throws VeldatoPluginException {
	
		// Values go onto the layout from createDefaultAttributes. Keys missing from that layout,
		// such as number and project, are created on demand by setAttributeValue, and null ticket
		// values clear the attribute.
		setAttributeValue(taskData, VeldatoAttribute.NUMBER.getVeldatoKey(), ticket.getNumber());
		setAttributeValue(taskData, VeldatoAttribute.TITLE.getVeldatoKey(), ticket.getSummary());
		setAttributeValue(taskData, VeldatoAttribute.DESCRIPTION.getVeldatoKey(), ticket.getDescription());
		setAttributeValue(taskData, VeldatoAttribute.DUE_ON.getVeldatoKey(), ticket.getDueOn());
		
		if (client.timeTrackingEnabled()) {
			// Estimates are stored as the ticket's own strings, without conversion.
			setAttributeValue(taskData, VeldatoAttribute.INITIAL_ESTIMATE.getVeldatoKey(), ticket.getHoursEstimateInitial());
			setAttributeValue(taskData, VeldatoAttribute.CURRENT_ESTIMATE.getVeldatoKey(), ticket.getHoursEstimateCurrent());
			
			// Total hours come from a separate client call for each ticket. An empty or null
			// result leaves the attribute as it was. A result of exactly 0.0, compared ignoring
			// case, is replaced by a placeholder text.
			String totalHoursWorked = client.getTotalHoursWorked(ticket.getTicketId(), monitor);
			
			if (StringUtils.isNotEmpty(totalHoursWorked)) {
				setAttributeValue(taskData, VeldatoAttribute.TOTAL_HOURS.getVeldatoKey(), totalHoursWorked);
				if (StringUtils.equalsIgnoreCase(totalHoursWorked, "0.0")) {
					totalHoursWorked = "<no time invested>";
					setAttributeValue(taskData, VeldatoAttribute.TOTAL_HOURS.getVeldatoKey(), totalHoursWorked);
				}
			}
		}
	
		// A blank value id leaves the attribute untouched. A list field stores the value id
		// itself, which matches the option keys of its list attribute. A text field stores the
		// text that the client resolves from that id. Fields 2 and 3 follow the same pattern.
		if (StringUtils.isNotBlank(ticket.getField1ValueId())) {
			if (client.getCustomFieldDisposition("1").equals("list")) {
				setAttributeValue(taskData, VeldatoAttribute.CUSTOM_FIELD_1_LIST.getVeldatoKey(), ticket.getField1ValueId());
			} else if (client.getCustomFieldDisposition("1").equals("text")) {
				setAttributeValue(taskData, VeldatoAttribute.CUSTOM_FIELD_1_TEXT.getVeldatoKey(), client.getCustomFieldValue("1", ticket.getField1ValueId()));
			}
		}
		
		if (StringUtils.isNotBlank(ticket.getField2ValueId())) {
			if (client.getCustomFieldDisposition("2").equals("list")) {
				setAttributeValue(taskData, VeldatoAttribute.CUSTOM_FIELD_2_LIST.getVeldatoKey(), ticket.getField2ValueId());
			} else if (client.getCustomFieldDisposition("2").equals("text")) {
				setAttributeValue(taskData, VeldatoAttribute.CUSTOM_FIELD_2_TEXT.getVeldatoKey(), client.getCustomFieldValue("2", ticket.getField2ValueId()));
			}
		}
		
		if (StringUtils.isNotBlank(ticket.getField3ValueId())) {
			if (client.getCustomFieldDisposition("3").equals("list")) {
				setAttributeValue(taskData, VeldatoAttribute.CUSTOM_FIELD_3_LIST.getVeldatoKey(), ticket.getField3ValueId());
			} else if (client.getCustomFieldDisposition("3").equals("text")) {
				setAttributeValue(taskData, VeldatoAttribute.CUSTOM_FIELD_3_TEXT.getVeldatoKey(), client.getCustomFieldValue("3", ticket.getField3ValueId()));
			}
		}
		
		
		// The assignee is looked up by id, so the attribute shows a display name, or a placeholder
		// when the lookup returns null. A blank id leaves the value as it was; the reporter below
		// works the same way.
		if (StringUtils.isNotBlank(ticket.getAssigneeId())) {
			PersonBean assignee = client.getPerson(ticket.getAssigneeId(), monitor);
			if (assignee != null) {
				setAttributeValue(taskData, VeldatoAttribute.ASSIGNEE.getVeldatoKey(), assignee.getDisplayName());
			} else {
				setAttributeValue(taskData, VeldatoAttribute.ASSIGNEE.getVeldatoKey(), "<assignee unknown>");
			}
		}
		
		// The project title comes from the client's current project, not from the ticket.
		setAttributeValue(taskData, VeldatoAttribute.PROJECT.getVeldatoKey(), client.getCurrentProjectTitle(monitor));
		setAttributeValue(taskData, VeldatoAttribute.PRIORITY.getVeldatoKey(), getMylynPriority(ticket.getPriority()));
	
		if (StringUtils.isNotBlank(ticket.getReporterId())) {
			PersonBean reporter = client.getPerson(ticket.getReporterId(), monitor);
			if (reporter != null) {
				setAttributeValue(taskData, VeldatoAttribute.REPORTER.getVeldatoKey(), reporter.getDisplayName());
			} else {
				setAttributeValue(taskData, VeldatoAttribute.REPORTER.getVeldatoKey(), "<reporter unknown>");
			}
		}
	
		setAttributeValue(taskData, VeldatoAttribute.CREATED_AT.getVeldatoKey(), ticket.getCreatedAt());
		setAttributeValue(taskData, VeldatoAttribute.LAST_CHANGED_DATE.getVeldatoKey(), ticket.getUpdatedAt());
		setAttributeValue(taskData, VeldatoAttribute.DUE_ON.getVeldatoKey(), ticket.getDueOn());
		// A status outside the seven known values maps to null, which clears the status value.
		setAttributeValue(taskData, VeldatoAttribute.STATUS.getVeldatoKey(), getMylynStatus(ticket.getStatus()));
		
		// Milestone, component, severity and version store server ids, which match the option keys
		// laid out by the list helpers. An empty id leaves the previous value in place.
		if (StringUtils.isNotEmpty(ticket.getMilestoneId())) {
			setAttributeValue(taskData, VeldatoAttribute.MILESTONE.getVeldatoKey(), ticket.getMilestoneId());
		}
		
		if (StringUtils.isNotEmpty(ticket.getComponentId())) {
			setAttributeValue(taskData, VeldatoAttribute.COMPONENT.getVeldatoKey(), ticket.getComponentId());
		}
		
		if (StringUtils.isNotEmpty(ticket.getSeverityId())) {
			setAttributeValue(taskData, VeldatoAttribute.SEVERITY.getVeldatoKey(), ticket.getSeverityId());
		}
		
		if (StringUtils.isNotEmpty(ticket.getVersionId())) {
			setAttributeValue(taskData, VeldatoAttribute.VERSION.getVeldatoKey(), ticket.getVersionId());
		}
		
		// One counter numbers the attachments of both the comments and the ticket itself, so every
		// attachment key is unique. Example: two comment attachments followed by one ticket
		// attachment give PREFIX_ATTACHMENT + 1, 2 and 3.
		int allAttachmentsCount = 0;
		
		// Comments
		List<CommentBean> comments = ticket.getComments();
		if (comments != null && !comments.isEmpty()) {
			int commentCount = 0;
			// Comments with an empty body are skipped and do not advance commentCount, so comment
			// numbers run without gaps over the kept comments. Example: bodies "a", "" and "b"
			// become comments 1 and 2.
			for (CommentBean comment: comments) {
				if (StringUtils.isNotEmpty(comment.getBody())) {
					++commentCount;
					TaskCommentMapper mapper = new TaskCommentMapper();
					// A blank author id leaves the comment without an author.
					if (StringUtils.isNotBlank(comment.getAuthorId())) {
						PersonBean author = client.getPerson(comment.getAuthorId(), monitor);
						if (author != null) {
							mapper.setAuthor(repository.createPerson(author.getDisplayName()));
						} else {
							mapper.setAuthor(repository.createPerson("<author unknown>"));
						}
					}
					mapper.setCreationDate(comment.getCreatedAt());
					mapper.setText(comment.getBody());
					mapper.setCommentId(comment.getId());
					mapper.setNumber(commentCount);
					
					// Attachments in the comment
					List<AttachmentBean> commentAttachments = client.getCommentAttachments(comment.getId(), ticket.getTicketId(), monitor);
					
					if (commentAttachments != null) {
	
						for (AttachmentBean attachment: commentAttachments) {
							allAttachmentsCount++;
							TaskAttachmentMapper commentAttachmentsMapper = new TaskAttachmentMapper();
	
							commentAttachmentsMapper.setDescription("Attached to Comment number " + commentCount);
							commentAttachmentsMapper.setAttachmentId(attachment.getAttachmentId());
							commentAttachmentsMapper.setFileName(attachment.getFileName());
							commentAttachmentsMapper.setCreationDate(attachment.getCreatedAt());
							commentAttachmentsMapper.setLength(attachment.getSize());
							// The download URL is built from the repository URL and the ticket,
							// comment and attachment ids.
							commentAttachmentsMapper.setUrl(repository.getRepositoryUrl() + "/tickets/" + ticket.getTicketId() + "/comments/" + comment.getId() + "/attachments/" + attachment.getAttachmentId() + "/download");
	
							TaskAttribute commentAttachmentAttribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_ATTACHMENT + allAttachmentsCount);
							commentAttachmentsMapper.applyTo(commentAttachmentAttribute);
						}
					}
	
					// The comment is stored under PREFIX_COMMENT plus its gapless number.
					TaskAttribute attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_COMMENT + commentCount);
					mapper.applyTo(attribute);
				}
			}
		}
		
		// Attachments
		List<AttachmentBean> attachments = ticket.getAttachments();
		// Ticket-level attachments continue the shared counter after the comment attachments.
		if (attachments != null) {
			for (AttachmentBean attachment: attachments) {
				allAttachmentsCount++;
				TaskAttachmentMapper mapper = new TaskAttachmentMapper();
				mapper.setDescription("Attached to the Ticket");
				mapper.setAttachmentId(attachment.getAttachmentId());
				mapper.setFileName(attachment.getFileName());
				mapper.setCreationDate(attachment.getCreatedAt());
				mapper.setLength(attachment.getSize());
				mapper.setUrl(repository.getRepositoryUrl() + "/tickets/" + ticket.getTicketId() + "/attachments/" + attachment.getAttachmentId() + "/download");
	
				TaskAttribute attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_ATTACHMENT + allAttachmentsCount);
				mapper.applyTo(attribute);
			}
		}
	
		// Each status offers leaving the ticket as it is, plus its allowed moves. Operation ids
		// are server statuses, except the two private ids, which carry
		// META_ASSOCIATED_ATTRIBUTE_ID so the resolution or reassign field goes with them. A
		// status outside these seven adds no operations.
		if ("new".equals(ticket.getStatus())) {
			TaskAttribute attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "new");
			TaskOperation.applyTo(attribute, "new", "Leave ticket as new");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "accepted");
			TaskOperation.applyTo(attribute, "accepted", "Accept Ticket");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + RESOLVE_AS_OPERATION);
			TaskOperation.applyTo(attribute, RESOLVE_AS_OPERATION, "Resolve Ticket as:");
			attribute.getMetaData().putValue(TaskAttribute.META_ASSOCIATED_ATTRIBUTE_ID, VeldatoAttribute.RESOLUTION.getVeldatoKey());
		}
		
		if ("unaccepted".equals(ticket.getStatus())) {
			TaskAttribute attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "unaccepted");
			TaskOperation.applyTo(attribute, "unaccepted", "Leave ticket as Unaccepted");
				
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "accepted");
			TaskOperation.applyTo(attribute, "accepted", "Accept Ticket");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + RESOLVE_AS_OPERATION);
			TaskOperation.applyTo(attribute, RESOLVE_AS_OPERATION, "Resolve Ticket as:");
			attribute.getMetaData().putValue(TaskAttribute.META_ASSOCIATED_ATTRIBUTE_ID, VeldatoAttribute.RESOLUTION.getVeldatoKey());
		}
		
		// A reassigned ticket can be resolved with plain "resolved", which sets no resolution, or
		// assigned to someone through the reassign operation.
		if ("reassigned".equals(ticket.getStatus())) {
			TaskAttribute attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "reassigned");
			TaskOperation.applyTo(attribute, "reassigned", "Leave ticket as Reassigned");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "accepted");
			TaskOperation.applyTo(attribute, "accepted", "Accept Ticket");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "resolved");
			TaskOperation.applyTo(attribute, "resolved", "Resolve Ticket");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + REASSIGN_OPERATION);
			TaskOperation.applyTo(attribute, REASSIGN_OPERATION, "Assign ticket to:");
			attribute.getMetaData().putValue(TaskAttribute.META_ASSOCIATED_ATTRIBUTE_ID, VeldatoAttribute.REASSIGN_TO.getVeldatoKey());
		}
		
		if ("reopened".equals(ticket.getStatus())) {
			TaskAttribute attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "reopened");
			TaskOperation.applyTo(attribute, "reopened", "Leave ticket as Reopened");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "accepted");
			TaskOperation.applyTo(attribute, "accepted", "Accept Ticket");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + RESOLVE_AS_OPERATION);
			TaskOperation.applyTo(attribute, RESOLVE_AS_OPERATION, "Resolve Ticket as:");
			attribute.getMetaData().putValue(TaskAttribute.META_ASSOCIATED_ATTRIBUTE_ID, VeldatoAttribute.RESOLUTION.getVeldatoKey());
		}
		
		// An accepted ticket can be unaccepted. Choosing "accepted" again keeps the status and the
		// assignee, because postTaskData assigns the current user only when the old status
		// differs.
		if ("accepted".equals(ticket.getStatus())) {
			TaskAttribute attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "accepted");
			TaskOperation.applyTo(attribute, "accepted", "Leave ticket as Accepted");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "unaccepted");
			TaskOperation.applyTo(attribute, "unaccepted", "Unaccept Ticket");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + RESOLVE_AS_OPERATION);
			TaskOperation.applyTo(attribute, RESOLVE_AS_OPERATION, "Resolve Ticket as:");
			attribute.getMetaData().putValue(TaskAttribute.META_ASSOCIATED_ATTRIBUTE_ID, VeldatoAttribute.RESOLUTION.getVeldatoKey());
		}
		
		// A resolved ticket can be closed, or reassigned, which postTaskData turns back into an
		// accepted status.
		if ("resolved".equals(ticket.getStatus())) {
			TaskAttribute attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "resolved");
			TaskOperation.applyTo(attribute, "resolved", "Leave ticket as Resolved");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "closed");
			TaskOperation.applyTo(attribute, "closed", "Verify and Close Ticket");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + REASSIGN_OPERATION);
			TaskOperation.applyTo(attribute, REASSIGN_OPERATION, "Assign ticket to:");
			attribute.getMetaData().putValue(TaskAttribute.META_ASSOCIATED_ATTRIBUTE_ID, VeldatoAttribute.REASSIGN_TO.getVeldatoKey());
		}
		
		// A closed ticket can only stay closed or be reopened.
		if ("closed".equals(ticket.getStatus())) {
			TaskAttribute attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "closed");
			TaskOperation.applyTo(attribute, "closed", "Leave ticket as Closed");
			
			attribute = taskData.getRoot().createAttribute(TaskAttribute.PREFIX_OPERATION + "reopened");
			TaskOperation.applyTo(attribute, "reopened", "Reopen Ticket");
		}
	}

	
	/**
	 * Turns edited task data into a server save or creation. For a server ticket it starts from a
	 * freshly fetched copy and overlays the edited fields, so fields the form does not show keep
	 * their server values. For a new task it starts from an empty TicketBean. The response carries
	 * the saved ticket's id or the new ticket's id.
	 */
	public RepositoryResponse postTaskData(TaskRepository repository, TaskData taskData, Set<TaskAttribute> oldAttributes, IProgressMonitor monitor) throws CoreException {
		VeldatoClient client = this.connector.getClientManager().getVeldatoClient(repository);
		try {
			TicketBean ticket = new TicketBean();
			String newComment = null;
			// Starts as the current time, and stays so when no due-on attribute or value is found;
			// that date is then passed to createDueOnDate. It becomes null only when the mapper
			// yields no date, which skips the due-on update.
			Date newDueOn = new Date();
			String newHoursWorked = null;
			String newTaskPerformed = null;
			
			if (!taskData.isNew()) {
				// Edits are applied on top of the server's current copy of the ticket.
				ticket = client.getTicket(taskData.getTaskId(), monitor);
				
				TaskAttribute newCommentAttribute = taskData.getRoot().getMappedAttribute(TaskAttribute.COMMENT_NEW);
				if (newCommentAttribute != null) {
					newComment = newCommentAttribute.getValue();
				}
				
				TaskAttribute newHoursWorkedAttribute = taskData.getRoot().getMappedAttribute(VeldatoAttribute.HOURS.getVeldatoKey());
				TaskAttribute newTaskPerformedAttribute = taskData.getRoot().getMappedAttribute(VeldatoAttribute.TASK_PERFORMED.getVeldatoKey());
				// Hours and task performed are taken together or not at all.
				if (newHoursWorkedAttribute != null && newTaskPerformedAttribute != null) {
					newHoursWorked = newHoursWorkedAttribute.getValue();
					newTaskPerformed = newTaskPerformedAttribute.getValue();
				}
				
				TaskAttribute newDueOnDateAttribute = taskData.getRoot().getMappedAttribute(VeldatoAttribute.DUE_ON.getVeldatoKey());
				if (newDueOnDateAttribute != null && newDueOnDateAttribute.getValue() != null) {
					newDueOn = this.getAttributeMapper(repository).getDateValue(newDueOnDateAttribute);
				}
				
				if (newDueOn != null) {
					Date newDueOnDate = client.createDueOnDate(newDueOn, ticket.getTicketId(), monitor);
					ticket.setDueOn(newDueOnDate);
				}
				
				if (client.timeTrackingEnabled()) {
					// The current estimate attribute exists only for server tickets with time
					// tracking, which matches createDefaultAttributes.
					ticket.setHoursEstimateCurrent(taskData.getRoot().getAttribute(VeldatoAttribute.CURRENT_ESTIMATE.getVeldatoKey()).getValue());
				}
			}
			
			if (client.timeTrackingEnabled()) {
				// The initial estimate exists whenever time tracking is on, so both new and server
				// tickets send it.
				ticket.setHoursEstimateInitial(taskData.getRoot().getAttribute(VeldatoAttribute.INITIAL_ESTIMATE.getVeldatoKey()).getValue());
			}
	
			ticket.setSummary(taskData.getRoot().getAttribute(VeldatoAttribute.TITLE.getVeldatoKey()).getValue());
			ticket.setDescription(taskData.getRoot().getAttribute(VeldatoAttribute.DESCRIPTION.getVeldatoKey()).getValue());
			
			String priority = taskData.getRoot().getAttribute(VeldatoAttribute.PRIORITY.getVeldatoKey()).getValue();
			// Reverses getMylynPriority by subtracting the digit after "P" from 6. Example: "P2"
			// gives 6 - 2 = 4. The value needs at least two characters with a digit second, as the
			// P1 to P5 options have.
			priority = String.valueOf(6 - Integer.valueOf(priority.substring(1, 2)));
			ticket.setPriority(priority);
			
			// The milestone attribute exists only when the client's list was non-empty at layout
			// time, so this check mirrors createMilestoneAttribute. The same holds for component,
			// severity and version below.
			if (client.getMilestones() != null && client.getMilestones().size() > 0) {
				String milestoneId = taskData.getRoot().getAttribute(VeldatoAttribute.MILESTONE.getVeldatoKey()).getValue();
				ticket.setMilestoneId(milestoneId);
			}
	
			if (client.getComponents() != null && client.getComponents().size() > 0) {
				String componentId = taskData.getRoot().getAttribute(VeldatoAttribute.COMPONENT.getVeldatoKey()).getValue();
				ticket.setComponentId(componentId);
			}
	
			if (client.getSeverities() != null && client.getSeverities().size() > 0) {
				String severityId = taskData.getRoot().getAttribute(VeldatoAttribute.SEVERITY.getVeldatoKey()).getValue();
	
				ticket.setSeverityId(severityId);
			}
	
			if (client.getVersions() != null && client.getVersions().size() > 0) {
				String versionId = taskData.getRoot().getAttribute(VeldatoAttribute.VERSION.getVeldatoKey()).getValue();
	
				ticket.setVersionId(versionId);
			}
	
			// For a text custom field the outcome is a flag plus a text, both passed to saveTicket
			// or createTicket; the flag is set when a new value must be created on the server.
			// List fields send the chosen value id instead.
			Boolean shouldCreateNewValueForCustomField1 = false;
			String field1Value = null;
			
			if (client.getCustomFieldActive("1")) {
				if (client.getCustomFieldDisposition("1").equalsIgnoreCase("list")) {
					// The list attribute exists only when the field has values.
					TaskAttribute customField1List = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_1_LIST.getVeldatoKey());
					if (customField1List != null) {
						ticket.setField1ValueId(customField1List.getValue());
					}
				} else {
					// A new task, or a server ticket with no value id yet, creates a value only
					// from non-blank text; blank text leaves the field unset.
					if (taskData.isNew()) {
						field1Value = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_1_TEXT.getVeldatoKey()).getValue();
						if (StringUtils.isNotBlank(field1Value)) {
							ticket.setField1Value(field1Value);
							shouldCreateNewValueForCustomField1 = true;
						}
					} else {
						if (StringUtils.isBlank(ticket.getField1ValueId())) {
							field1Value = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_1_TEXT.getVeldatoKey()).getValue();
							
							if (StringUtils.isNotBlank(field1Value)) {
								ticket.setField1Value(field1Value);
								shouldCreateNewValueForCustomField1 = true;
							}
						} else {
							// With an existing value id, the value is updated through
							// saveCustomField when the text is blank or differs from the client's
							// current value. The comparison ignores case, so server "Alpha" and
							// edited "alpha" send nothing.
							field1Value = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_1_TEXT.getVeldatoKey()).getValue();
							
							if (StringUtils.isBlank(field1Value)
									|| !field1Value.equalsIgnoreCase(client.getCustomFieldValue("1", ticket.getField1ValueId()))) {
								client.saveCustomField(ticket.getField1ValueId(), field1Value, monitor);
								ticket.setField1Value(field1Value);
								System.out.print("field1Value = " + field1Value);
							}
						}
					}
				}
			}
			
			// Field 2 follows the same three cases as field 1, with its own keys and flag; field 3
			// below does too.
			Boolean shouldCreateValueForCustomField2 = false;
			String field2Value = null;
			
			if (client.getCustomFieldActive("2")) {
				if (client.getCustomFieldDisposition("2").equalsIgnoreCase("list")) {
					TaskAttribute customField2List = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_2_LIST.getVeldatoKey());
					if (customField2List != null) {
						ticket.setField2ValueId(customField2List.getValue());
					}
				} else {
					if (taskData.isNew()) {
						field2Value = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_2_TEXT.getVeldatoKey()).getValue();
						if (StringUtils.isNotBlank(field2Value)) {
							ticket.setField2Value(field2Value);
							shouldCreateValueForCustomField2 = true;
						}
					} else {
						if (StringUtils.isBlank(ticket.getField2ValueId())) {
							field2Value = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_2_TEXT.getVeldatoKey()).getValue();
							if (StringUtils.isNotBlank(field2Value)) {
								ticket.setField2Value(field2Value);
								shouldCreateValueForCustomField2 = true;
							}
						} else {
							field2Value = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_2_TEXT.getVeldatoKey()).getValue();
							
							if (StringUtils.isBlank(field2Value)
									|| !field2Value.equalsIgnoreCase(client.getCustomFieldValue("2", ticket.getField2ValueId()))) {
								client.saveCustomField(ticket.getField2ValueId(), field2Value, monitor);
								ticket.setField2Value(field2Value);
							}
						}
					}
				}
			}
			
			Boolean shouldCreateValueForCustomField3 = false;
			String field3Value = null;
	
			if (client.getCustomFieldActive("3")) {
				if (client.getCustomFieldDisposition("3").equalsIgnoreCase("list")) {
					TaskAttribute customField3List = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_3_LIST.getVeldatoKey());
					if (customField3List != null) {
						ticket.setField3ValueId(customField3List.getValue());
					}
				} else {
					if (taskData.isNew()) {
						field3Value = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_3_TEXT.getVeldatoKey()).getValue();
						if (StringUtils.isNotBlank(field3Value)) {
							ticket.setField3Value(field3Value);
							shouldCreateValueForCustomField3 = true;
						}
					} else {
						if (StringUtils.isBlank(ticket.getField3ValueId())) {
							field3Value = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_3_TEXT.getVeldatoKey()).getValue();
							if (StringUtils.isNotBlank(field3Value)) {
								ticket.setField3Value(field3Value);
								shouldCreateValueForCustomField3 = true;
							}
						} else {
							field3Value = taskData.getRoot().getAttribute(VeldatoAttribute.CUSTOM_FIELD_3_TEXT.getVeldatoKey()).getValue();
							if (StringUtils.isBlank(field3Value)
									|| !field3Value.equalsIgnoreCase(client.getCustomFieldValue("3", ticket.getField3ValueId()))) {
								client.saveCustomField(ticket.getField3ValueId(), field3Value, monitor);
								System.out.println("field3Value = " + field3Value);
								ticket.setField3Value(field3Value);
							}
						}
					}
				}
			}
	
			// The chosen operation id decides the status change; a missing operation attribute or
			// an empty id leaves the status as fetched.
			TaskAttribute operationAttribute = taskData.getRoot().getMappedAttribute(TaskAttribute.OPERATION);
			String action = null;
			if (operationAttribute != null) {
				TaskOperation operation = TaskOperation.createFrom(operationAttribute);
				action = operation.getOperationId();
			}
					
			if (StringUtils.isNotEmpty(action)) {
				String oldStatus = ticket.getStatus();
				// Accepting a ticket that is not yet accepted assigns it to the current user.
				// Reassign marks the ticket accepted for the person id picked from the reassign
				// options. Resolve-as marks it resolved with the chosen resolution key. Any other
				// id, including accepted on an already accepted ticket, is sent as the status
				// itself.
				if ("accepted".equals(action) && !"accepted".equals(oldStatus)) {
					ticket.setStatus(action);
					PersonBean currentUser = client.getCurrentPerson(monitor);
					ticket.setAssigneeId(currentUser.getId());
				} else if (REASSIGN_OPERATION.equals(action)) {
					ticket.setStatus("accepted");
					String reassignToId = taskData.getRoot().getAttribute(VeldatoAttribute.REASSIGN_TO.getVeldatoKey()).getValue();
					ticket.setAssigneeId(reassignToId);			
				} else if (RESOLVE_AS_OPERATION.equals(action)) {
					ticket.setStatus("resolved");
					String resolution = taskData.getRoot().getAttribute(VeldatoAttribute.RESOLUTION.getVeldatoKey()).getValue();
					ticket.setResolution(resolution);	
				} else {
					ticket.setStatus(action);
				}
			}
					
			// For a server ticket the save comes first, then the new comment and the time entry,
			// each through its own client call. If a later call fails, the earlier ones stay done
			// and the failure surfaces as a CoreException.
			if (!taskData.isNew()) {
				client.saveTicket(ticket, shouldCreateNewValueForCustomField1, field1Value, shouldCreateValueForCustomField2, field2Value, shouldCreateValueForCustomField3, field3Value, monitor);
				if (StringUtils.isNotBlank(newComment)) {
					client.createComment(ticket, newComment, monitor);
					newComment = null;
				}
	
				if (StringUtils.isNotBlank(newHoursWorked) && StringUtils.isNotBlank(newTaskPerformed)) {
					client.createTimeEntry(ticket.getProjectId(), ticket.getTicketId(), newHoursWorked, newTaskPerformed, monitor);
				}
						
				return new RepositoryResponse(RepositoryResponse.ResponseKind.TASK_UPDATED, taskData.getTaskId());
			}
					
			// Create new ticket
			TaskAttribute newDueOnAttributeForNewTicket = taskData.getRoot().getAttribute(VeldatoAttribute.DUE_ON.getVeldatoKey());
			if (newDueOnAttributeForNewTicket != null && newDueOnAttributeForNewTicket.getValue() != null) {
				Date dateValue = this.getAttributeMapper(repository).getDateValue(newDueOnAttributeForNewTicket);
				
				if (dateValue != null) {	
					Date newDueOnForNewTicketDate = client.createDueOnDate(dateValue, ticket.getTicketId(), monitor);
					ticket.setDueOn(newDueOnForNewTicketDate);
				}
				System.out.println(String.valueOf(ticket.getDueOn()));
			}
					
			// createTicket receives the same custom-field flags and texts as saveTicket.
			TicketBean newTicket = client.createTicket(ticket, shouldCreateNewValueForCustomField1, field1Value, shouldCreateValueForCustomField2, field2Value, shouldCreateValueForCustomField3, field3Value, monitor);
			return new RepositoryResponse(RepositoryResponse.ResponseKind.TASK_CREATED, newTicket.getTicketId());
		} catch (Exception e) {
			throw new CoreException(VeldatoCorePlugin.toStatus(e, repository));
		}
	}
	
	/**
	 * Capitalises the seven server statuses for display. Any other value, including null, gives
	 * null, which setAttributeValue turns into a cleared value.
	 */
	private static String getMylynStatus(String status) {
		if ("accepted".equals(status)) {
			return "Accepted";
		} else if ("closed".equals(status)) {
			return "Closed";
		} else if ("new".equals(status)) {
			return "New";
		} else if ("reassigned".equals(status)) {
			return "Reassigned";
		} else if ("reopened".equals(status)) {
			return "Reopened";
		} else if ("resolved".equals(status)) {
			return "Resolved";
		} else if ("unaccepted".equals(status)) {
			return "Unaccepted";
		}
		return null;
	}

	private static String getMylynPriority(String priority) {
		// Veldato priorities run the other way from Mylyn's. Server "5" becomes "P1" (Highest)
		// and "1" becomes "P5" (Lowest), so any change here must stay in step with the reverse
		// mapping in postTaskData. A null or non-numeric value throws NumberFormatException.
		// Server values outside 1..5 give keys such as "P0" that match no option from
		// createPriorityAttribute.
		return "P" + String.valueOf(6 - Integer.valueOf(priority));
	}

	/**
	 * Writes one value, creating the attribute under its mapped id if the layout did not make it.
	 * A null value clears the existing values instead of storing anything.
	 */
	private static void setAttributeValue(TaskData taskData, String attributeName, String value) {
		TaskAttribute attribute = taskData.getRoot().getAttribute(attributeName);
				
		if (attribute == null) {
			attribute = taskData.getRoot().createMappedAttribute(attributeName);
		}
		
		if (value != null) {
			attribute.setValue(value);
		} else {
			attribute.clearValues();
		}
	}
	
	/**
	 * Stores dates as whole epoch seconds; integer division drops the milliseconds, so 12,345 ms
	 * becomes "12". A null date clears the attribute.
	 */
	private static void setAttributeValue(TaskData taskData, String attributeName, Date dateValue) {
		String value = null;
		if (dateValue != null) {
			value = String.valueOf(dateValue.getTime() / 1000);
		}
		setAttributeValue(taskData, attributeName, value);
	}
	
	/**
	 * Offers each project person as an option keyed by person id, which postTaskData sends as the
	 * new assignee. With no people the field is made read-only, leaving the reassign operation
	 * nothing to choose.
	 */
	private static TaskAttribute createReassignToAttribute(TaskData data, VeldatoClient client) throws VeldatoPluginException {
		TaskAttribute attribute = createAttribute(data, VeldatoAttribute.REASSIGN_TO, false);
		
		Collection<PersonBean> projectPeople = client.getProjectPeople();
	
		if (projectPeople != null && projectPeople.size() > 0) {
			for (PersonBean person: projectPeople) {
				attribute.putOption(person.getId(), person.getDisplayName());
			}
		} else {
			attribute.getMetaData().setReadOnly(true);
		}
	
		return attribute;
	}

	/**
	 * The label comes from the client's field title rather than from the enum.
	 */
	private static TaskAttribute createCustomFieldTextAttribute(TaskData data, VeldatoAttribute customFieldAttribute,
			String label, boolean readOnly) {
		TaskAttribute attribute = createAttribute(data, customFieldAttribute, readOnly);
		attribute.getMetaData().setLabel(label);
		return attribute;
	}
	
	/**
	 * Creates no attribute and returns null when there are no values. Options are keyed by
	 * getCustomFieldId and show the value text, with a blank option first when allowEmpty is set.
	 */
	private static TaskAttribute createCustomFieldListAttribute(TaskData data, VeldatoAttribute veldatoAttribute,
		Collection<CustomFieldValueBean> customFieldValues, String label, boolean allowEmpty, boolean readOnly) {
		if (customFieldValues != null && customFieldValues.size() > 0) {
			TaskAttribute attribute = createAttribute(data, veldatoAttribute, readOnly);
			attribute.getMetaData().setLabel(label);
				
			if (allowEmpty) {
				attribute.putOption("", "");
			}
		
			for (CustomFieldValueBean customFieldValue: customFieldValues) {
				attribute.putOption(customFieldValue.getCustomFieldId(), customFieldValue.getValue());
			}
	
			return attribute;
		}
		return null;
	}
	
	/**
	 * Creates no attribute for a null or empty list; otherwise it adds an optional blank option,
	 * then one id-to-name option per version. The severity and component helpers below work the
	 * same way.
	 */
	private static TaskAttribute createVersionAttribute(TaskData data, VeldatoAttribute veldatoAttribute,
		Collection<VersionBean> versions, boolean allowEmpty, boolean readOnly) {
		
		if (versions != null && versions.size() > 0) {
			TaskAttribute attribute = createAttribute(data, veldatoAttribute, readOnly);
	
			if (allowEmpty) {
				attribute.putOption("", "");
			}
		
			for (VersionBean version: versions) {
				attribute.putOption(version.getId(), version.getName());
			}
		
			return attribute;
		}
		return null;
	}

	private static TaskAttribute createSeverityAttribute(TaskData data, VeldatoAttribute veldatoAttribute,
		Collection<SeverityBean> severities, boolean allowEmpty, boolean readOnly) {
		
		if (severities != null && severities.size() > 0) {
			TaskAttribute attribute = createAttribute(data, veldatoAttribute, readOnly);
	
			if (allowEmpty) {
				attribute.putOption("", "");
			}
		
			for (SeverityBean severity: severities) {
				attribute.putOption(severity.getId(), severity.getName());
			}
		
			return attribute;
		}
		return null;
	}

	private static TaskAttribute createComponentAttribute(TaskData data, VeldatoAttribute veldatoAttribute,
		Collection<ComponentBean> components, boolean allowEmpty, boolean readOnly) {
		
		if (components != null && components.size() > 0) {
			TaskAttribute attribute = createAttribute(data, veldatoAttribute, readOnly);
	
			if (allowEmpty) {
				attribute.putOption("", "");
			}
	
			for (ComponentBean component: components) {
				attribute.putOption(component.getId(), component.getName());
			}
		
			return attribute;
		}
		return null;
	}

	/**
	 * Same pattern as the other list helpers, but each milestone option shows its title.
	 */
	private static TaskAttribute createMilestoneAttribute(TaskData data, VeldatoAttribute veldatoAttribute,
		Collection<MilestoneBean> milestones, boolean allowEmpty, boolean readOnly) {
		
		if (milestones != null && milestones.size() > 0) {
			TaskAttribute attribute = createAttribute(data, veldatoAttribute, readOnly);
	
			if (allowEmpty) {
				attribute.putOption("", "");
			}
	
			for (MilestoneBean milestone: milestones) {
				attribute.putOption(milestone.getId(), milestone.getTitle());
			}
	
			return attribute;
		}
		return null;
	}
	
	/**
	 * Hours and initial estimate are given KIND_DEFAULT, so they appear with the ordinary task
	 * attributes.
	 */
	private static TaskAttribute createHoursAttribute(TaskData data) {
		TaskAttribute attribute = createAttribute(data, VeldatoAttribute.HOURS, false);
		attribute.getMetaData().setKind(TaskAttribute.KIND_DEFAULT);
		return attribute;
	}
	
	private static TaskAttribute createInitialEstimateAttribute(TaskData data) {
		TaskAttribute attribute = createAttribute(data, VeldatoAttribute.INITIAL_ESTIMATE, false);
		attribute.getMetaData().setKind(TaskAttribute.KIND_DEFAULT);
		return attribute;
	}
	
	/**
	 * Option keys P1 to P5 are the values getMylynPriority produces and postTaskData parses back;
	 * their labels run from Highest to Lowest.
	 */
	private static TaskAttribute createPriorityAttribute(TaskData data) {
		TaskAttribute attribute = createAttribute(data, VeldatoAttribute.PRIORITY, false);
		attribute.getMetaData().setKind(TaskAttribute.KIND_DEFAULT);
		
		attribute.putOption("P1", "Highest");
		attribute.putOption("P2", "High");
		attribute.putOption("P3", "Normal");
		attribute.putOption("P4", "Low");
		attribute.putOption("P5", "Lowest");
		
		return attribute;
	}
	
	/**
	 * The option keys are sent unchanged as the ticket's resolution when the resolve-as operation
	 * is chosen.
	 */
	private static TaskAttribute createResolutionAttribute(TaskData data) {
		TaskAttribute attribute = createAttribute(data, VeldatoAttribute.RESOLUTION, false);
		attribute.getMetaData().setKind("task.common.resolution");
		
		attribute.putOption("fixed", "Fixed");
		attribute.putOption("works_for_me", "Works for me");
		attribute.putOption("postponed", "Postponed");
		attribute.putOption("duplicate", "Duplicate");
		attribute.putOption("will_not_fix", "Will not fix");
		attribute.putOption("invalid", "Invalid");
		
		return attribute;
	}
	
	/**
	 * Every laid-out attribute passes through here: type, kind and label come from the enum, with
	 * the label taken from toString. A null readOnly falls back to the enum's own flag, while true
	 * or false overrides it.
	 */
	private static TaskAttribute createAttribute(TaskData data, VeldatoAttribute veldatoAttribute, Boolean readOnly) {
		TaskAttribute attribute = data.getRoot().createAttribute(veldatoAttribute.getVeldatoKey());
		attribute.getMetaData().setType(veldatoAttribute.getType());
		attribute.getMetaData().setKind(veldatoAttribute.getKind());
		attribute.getMetaData().setLabel(veldatoAttribute.toString());

		if (readOnly != null) {
			attribute.getMetaData().setReadOnly(readOnly);
		} else {
			attribute.getMetaData().setReadOnly(veldatoAttribute.isReadOnly());
		}

		return attribute;
	}

	/**
	 * Policy.monitorFor guards against a null monitor, and done runs in finally so the progress
	 * task ends even when the download fails.
	 */
	public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor) throws CoreException {
		monitor = Policy.monitorFor(monitor);
		try {
			monitor.beginTask("Downloading Tickets", IProgressMonitor.UNKNOWN);
			return downloadTaskData(repository, taskId, monitor);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Refreshes the client's cached lists before fetching the ticket, because createFullTaskData
	 * builds its option lists from that cache. Only the fetch sits in this try; createFullTaskData
	 * wraps its own failures.
	 */
	public TaskData downloadTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor) throws CoreException {
		VeldatoClient client = this.connector.getClientManager().getVeldatoClient(repository);
		TicketBean ticket;
		try {
			client.updateAttributes(monitor, false);
			ticket = client.getTicket(taskId, monitor);
		} catch (OperationCanceledException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreException(VeldatoCorePlugin.toStatus(e, repository));
		}
		return createFullTaskData(client, repository, ticket, monitor);
	}
}
