/*
 * Connects a Mylyn repository location to one project on a Veldato server through its REST
 * clients. The constructor splits the location URL into a server root and a project id, and every
 * remote call builds a new REST client with credentials that getAuthentication reads from the
 * location each time. Project metadata (custom fields, milestones, components, severities,
 * versions and people) is kept in a shared VeldatoClientData cache. The getters fill that cache on
 * demand through updateAttributes, and callers can also swap it with setData. IOExceptions from
 * the REST clients are rethrown as VeldatoPluginException, and advance reports progress and checks
 * for cancellation between steps.
 */
package com.veldato.mylyn.core;

import com.veldato.webservice.UserPasswordAuthentication;
import com.veldato.webservice.beans.AttachmentBean;
import com.veldato.webservice.beans.CommentBean;
import com.veldato.webservice.beans.ComponentBean;
import com.veldato.webservice.beans.CustomFieldValueBean;
import com.veldato.webservice.beans.MilestoneBean;
import com.veldato.webservice.beans.PersonBean;
import com.veldato.webservice.beans.ProjectBean;
import com.veldato.webservice.beans.SeverityBean;
import com.veldato.webservice.beans.TicketBean;
import com.veldato.webservice.beans.TicketReportBean;
import com.veldato.webservice.beans.VersionBean;
import com.veldato.webservice.rest.AttachmentRestClient;
import com.veldato.webservice.rest.CommentRestClient;
import com.veldato.webservice.rest.ComponentRestClient;
import com.veldato.webservice.rest.CustomFieldValueRestClient;
import com.veldato.webservice.rest.MilestoneRestClient;
import com.veldato.webservice.rest.PersonRestClient;
import com.veldato.webservice.rest.ProjectRestClient;
import com.veldato.webservice.rest.SeverityRestClient;
import com.veldato.webservice.rest.TicketReportRestClient;
import com.veldato.webservice.rest.TicketRestClient;
import com.veldato.webservice.rest.TimeEntryRestClient;
import com.veldato.webservice.rest.VersionRestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;

/**
 * One instance serves one project; its project id comes from the URL or, if the URL has none, from
 * the server on first use of getCurrentProjectId.
 */
public class VeldatoClient {
	public static final String TICKET_URL = "/tickets/";
	
	private static Logger logger = Logger.getLogger(VeldatoClient.class
			.getName());

	/**
	 * Supplies both the repository URL and the credentials, which are read again on each
	 * getAuthentication call rather than kept here.
	 */
	private AbstractWebLocation location;

	/**
	 * Cache of project metadata; null until the first lazy load, a getCurrentPerson lookup or
	 * setData, and replaced map by map on each reload.
	 */
	private VeldatoClientData data;

	/**
	 * Server root: everything in the location URL before "/api/v1/projects/".
	 */
	private String url;
	/**
	 * Text after "/api/v1/projects/" in the location URL, or null when the URL lacks that segment
	 * or ends right after it.
	 */
	private String projectId;
	
	public VeldatoClient(AbstractWebLocation location) {
		this.location = location;
		String[] parts = location.getUrl().split("/api/v1/projects/");
		this.url = parts[0];
		if (parts.length > 1) {
			this.projectId = parts[1];
		}
	}
	
	/**
	 * A null monitor skips both the progress report and the cancel check; cancellation raises the
	 * unchecked OperationCanceledException, which the IOException handlers in getProjects and
	 * getTicketReports do not catch.
	 */
	private void advance(IProgressMonitor monitor, int worked) {
		if (monitor != null) {
			monitor.worked(worked);
			 if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
		}
	}

	/**
	 * Makes three server calls in order: it looks up the author (which may come from the cache),
	 * creates the comment, then reads it back by its new id so the caller gets the stored version.
	 */
	public CommentBean createComment(TicketBean ticket, String newComment, IProgressMonitor monitor)
			throws VeldatoPluginException {
		CommentRestClient commentClient = new CommentRestClient(this.url,
				getAuthentication(monitor));
		try {
			String authorId = getCurrentPerson(monitor).getId();
			String newCommentId = commentClient.createComment(ticket, newComment, authorId);
			return commentClient.getCommentById(getCurrentProjectId(monitor), ticket.getTicketId(), newCommentId);
		} catch (IOException e) {
			throw new VeldatoPluginException("Cannot create the comment", e);
		}
	}
	
	/**
	 * Keeps only the calendar day of the given date, in the default time zone; the result is that
	 * day at midnight.
	 */
	public Date createDueOnDate(Date newDueOnDate, String ticketId, IProgressMonitor monitor)
	throws VeldatoPluginException {
		Calendar date = Calendar.getInstance();
		date.setTime(newDueOnDate);
		// Calendar.MONTH counts from zero, hence the +1; fields are not zero-padded, so a date on
		// the 7th of March becomes "year-3-7", which the lenient yyyy-MM-dd parse below still
		// accepts.
		String dueOnDateString = new StringBuilder().append(date.get(Calendar.YEAR)).append("-").append(date.get(Calendar.MONTH)+1).append("-").append(date.get(Calendar.DATE)).toString();
		DateFormat dueOnDate = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return dueOnDate.parse(dueOnDateString);
		} catch (Exception e) {
			// A parse failure yields null instead of an exception.
			return null;
		}
	}

	/**
	 * Sets the project id on the caller's bean before sending it. The custom field flags and
	 * values pass through unchanged, and the created ticket is then fetched again by its new id.
	 */
	public TicketBean createTicket(TicketBean ticket, Boolean shouldCreateNewValueForCustomField1, String field1Value, Boolean shouldCreateValueForCustomField2, String field2Value, Boolean shouldCreateValueForCustomField3, String field3Value, IProgressMonitor monitor)
	throws VeldatoPluginException {
		TicketRestClient ticketClient = new TicketRestClient(this.url, getAuthentication(monitor));
		try {
			ticket.setProjectId(getCurrentProjectId(monitor));
			String newTicketId = ticketClient.createTicket(ticket, shouldCreateNewValueForCustomField1, field1Value, shouldCreateValueForCustomField2, field2Value, shouldCreateValueForCustomField3, field3Value);
			return ticketClient.getTicketById(getCurrentProjectId(monitor), newTicketId);
		} catch (IOException e) {
			throw new VeldatoPluginException("Cannot create the ticket", e);
		}
	}
	
	/**
	 * Uses the projectId argument rather than the client's own project id, and dates the entry
	 * today.
	 */
	public void createTimeEntry(String projectId, String ticketId, String newHoursWorked, String newTaskPerformed, IProgressMonitor monitor)
	throws VeldatoPluginException {
		TimeEntryRestClient timeEntryClient = new TimeEntryRestClient(this.url, getAuthentication(monitor));
		try {
			Calendar date = Calendar.getInstance();
			// Builds the same unpadded year-month-day form as createDueOnDate, with the month
			// shifted up from Calendar's zero base.
			String newTimeEntryDate = new StringBuilder().append(date.get(Calendar.YEAR)).append("-").append(date.get(Calendar.MONTH)+1).append("-").append(date.get(Calendar.DATE)).toString();
			timeEntryClient.createTimeEntry(projectId, ticketId, newHoursWorked, newTaskPerformed, newTimeEntryDate);
		} catch (IOException e) {
			throw new VeldatoPluginException("Cannot create the desired Time Entry", e);
		}
	}
	
	/**
	 * Returns null when the location has no stored credentials and none come from the prompt;
	 * callers pass that result straight to the REST clients.
	 */
	public UserPasswordAuthentication getAuthentication(IProgressMonitor monitor) {
		UserPasswordAuthentication authentication = null;
		AuthenticationCredentials credentials = location.getCredentials(AuthenticationType.REPOSITORY);

		// An empty or null password counts as missing, so the user is prompted even when a
		// username is stored.
		if (credentials == null || StringUtils.isEmpty(credentials.getPassword())) {
			try {
				if (monitor == null) {
					// requestCredentials is handed a NullProgressMonitor in place of a null
					// monitor.
					monitor = new NullProgressMonitor();
				}
				location.requestCredentials(
					AuthenticationType.REPOSITORY, 
					"Please specify your username and your password", 
					monitor);
				// Credentials are read again because the prompt stores them on the location
				// instead of returning them.
				credentials = location.getCredentials(AuthenticationType.REPOSITORY);
			}catch (Exception e) {
				// do nothing
			}
		}
		if (credentials != null) {
			authentication = new UserPasswordAuthentication(credentials.getUserName(), credentials.getPassword());
		}
		return authentication;
	}

	/**
	 * Reads the project id field directly, so it relies on an id taken from the URL or resolved
	 * earlier by getCurrentProjectId.
	 */
	public List<AttachmentBean> getCommentAttachments(String commentId, String ticketId, IProgressMonitor monitor)
			throws VeldatoPluginException {
		AttachmentRestClient attachmentClient = new AttachmentRestClient(this.url,
				getAuthentication(monitor));
		try {
			return attachmentClient.getCommentAttachments(this.projectId, ticketId, commentId);
		} catch (IOException e) {
			throw new VeldatoPluginException("Cannot retrieve the attachments"
					+ " for comment having ID: "+commentId+" on ticket having ID: "+ticketId);
		}
	}

	/**
	 * Follows the lazy pattern of the other cache getters: a missing map triggers a full
	 * updateAttributes reload with no progress monitor, and the returned collection is a view of
	 * the cached map.
	 */
	public Collection<ComponentBean> getComponents() throws VeldatoPluginException {
		if (data == null || data.components == null) {
			updateAttributes(null);
		}
		return data.components.values();
	}
	
	/**
	 * Looks the user up by username in the cache first. On a miss it asks the server and records
	 * the result in both people maps, creating the cache if needed, so later getPerson calls can
	 * find it by id.
	 */
	public PersonBean getCurrentPerson(IProgressMonitor monitor)
	throws VeldatoPluginException {
		UserPasswordAuthentication authentication = getAuthentication(monitor);
		String currentUserName = authentication.getUserName();
		// A null username returns null before any cache or server lookup.
		if (currentUserName == null) {
			return null;
		}
		
		if (data != null && data.peopleByUsername.containsKey(currentUserName)) {
			return data.peopleByUsername.get(currentUserName);
		}
		
		PersonRestClient personClient = new PersonRestClient(this.url, authentication);
		PersonBean person = null;
		try {
			person = personClient.getCurrentPerson(currentUserName);
		} catch (IOException e) {
			throw new VeldatoPluginException("Could not get the list of tickets",e);
		}
		if (person != null) {
			if (data == null) {
				data = new VeldatoClientData();
			}
			data.people.put(person.getId(), person);
			data.peopleByUsername.put(person.getUsername(), person);
		}
		
		return person;
	}
	
	/**
	 * Returns the id taken from the URL when there is one. Only when it is null does it ask the
	 * server for the project, and it keeps the returned id for later calls.
	 */
	public String getCurrentProjectId(IProgressMonitor monitor) throws VeldatoPluginException {
		if (this.projectId == null) {
			ProjectRestClient projectClient = new ProjectRestClient(this.url, getAuthentication(monitor));
			try {
				ProjectBean project = projectClient.getProject(this.projectId);
				this.projectId = project.getProjectId();
			} catch (IOException e) {
				throw new VeldatoPluginException("Cannot get project info", e);
			}
		}
		return this.projectId;
	}
	
	/**
	 * Reloads attributes only when no project is cached, so the title can lag behind server
	 * changes until a forced update.
	 */
	public String getCurrentProjectTitle(IProgressMonitor monitor) throws VeldatoPluginException {
		if (data == null || data.currentProject == null) {
			updateAttributes(null);
		}
		return data.currentProject.getTitle();
	}

	/**
	 * The field number is parsed with Integer.valueOf, so "02" selects field 2, a non-numeric
	 * string throws NumberFormatException, and numbers other than 1 to 3 give false.
	 */
	public Boolean getCustomFieldActive(String fieldNumber) throws VeldatoPluginException {
		if (data == null || data.currentProject == null) {
			updateAttributes(null);
		}
		switch (Integer.valueOf(fieldNumber)) {
			case 1 : return data.currentProject.getTicketField1Active();
			
			case 2 : return data.currentProject.getTicketField2Active();

			case 3 : return data.currentProject.getTicketField3Active();
			
			default : return false;
		}
	}

	/**
	 * Compares strings exactly, unlike getCustomFieldActive and getCustomFieldTitle, so "01"
	 * returns null here while those methods treat it as field 1.
	 */
	public String getCustomFieldDisposition(String fieldNumber) throws VeldatoPluginException {
		if (data == null || data.currentProject == null) {
			updateAttributes(null);
		}
		if (fieldNumber.equals("1")) {
			return data.currentProject.getTicketField1Disposition();	
		} else if (fieldNumber.equals("2")) {
			return data.currentProject.getTicketField2Disposition();
		} else if (fieldNumber.equals("3")) {
			return data.currentProject.getTicketField3Disposition();
		} else {
			return null;
		}
	}

	/**
	 * Same parsing as getCustomFieldActive; numbers other than 1 to 3 return null.
	 */
	public String getCustomFieldTitle(String fieldNumber) throws VeldatoPluginException {
		if (data == null || data.currentProject == null) {
			updateAttributes(null);
		}
		switch (Integer.valueOf(fieldNumber)) {
			case 1 : return data.currentProject.getTicketField1Title();
			
			case 2 : return data.currentProject.getTicketField2Title();

			case 3 : return data.currentProject.getTicketField3Title();
			
			default : return null;
		}
	}

	/**
	 * Resolves a custom field value id to its text. It reloads when any of the three maps is
	 * missing, and once more when the id is not among the cached ids, so values created since the
	 * last load, for example by createTicket, can be found.
	 */
	public String getCustomFieldValue(String fieldNumber, String fieldValueId) throws VeldatoPluginException {
		if ( data == null || data.customField1Values == null || data.customField2Values == null || data.customField3Values == null ) {
			updateAttributes(null);
		}
		
		boolean fieldValueIdStoredInCache = false;
		// Linear scan over every cached id, matched case-insensitively; null slots never match
		// because equalsIgnoreCase(null) is false.
		for (int i=0; i<data.customFieldIds.length; i++) {
			if (fieldValueId.equalsIgnoreCase(data.customFieldIds[i])) {
				fieldValueIdStoredInCache = true;
			}
		}
		if (fieldValueIdStoredInCache == false) {
			updateAttributes(null);
		}
		
		// Same integer parsing as getCustomFieldActive; the map for the chosen field is looked up
		// with the exact id string.
		switch (Integer.valueOf(fieldNumber)) {
				case 1 : return data.customField1Values.get(fieldValueId).getValue();
				
				case 2 : return data.customField2Values.get(fieldValueId).getValue();
				
				case 3 : return data.customField3Values.get(fieldValueId).getValue();
				
				default : return null;
		}
	}
	
	/**
	 * Reloads only when all three maps are missing; updateAttributes always sets the three
	 * together, so this agrees with the any-missing check in getCustomFieldValue once a load has
	 * run. Matching is by exact string, and any other field number returns null.
	 */
	public Collection<CustomFieldValueBean> getCustomFieldValues(String fieldNumber) throws VeldatoPluginException {
		if (data == null || (data.customField1Values == null && data.customField2Values == null && data.customField3Values == null)) {
			updateAttributes(null);
		}
		if (fieldNumber.equals("1")) {
			return data.customField1Values.values();
		} else if (fieldNumber.equals("2")) {
			return data.customField2Values.values();
		} else if (fieldNumber.equals("3")) {
			return data.customField3Values.values();
		} else {
			return null;
		}
	}
	
	/**
	 * Exposes the live cache so another client can share it through setData.
	 */
	public VeldatoClientData getData() {
		return data;
	}
	
	/**
	 * Milestones are keyed by their id, as loaded in updateAttributes.
	 */
	public Collection<MilestoneBean> getMilestones() throws VeldatoPluginException {
		if (data == null || data.milestones == null) {
			updateAttributes(null);
		}
		return data.milestones.values();
	}
	
	/**
	 * Reads only the cache and never calls the server, so a person is found only after
	 * updateAttributes or getCurrentPerson has stored them.
	 */
	public PersonBean getPerson(String personId, IProgressMonitor monitor)
	throws VeldatoPluginException {
		if (StringUtils.isEmpty(personId)) {
			return null;
		}
		if (data == null || !data.people.containsKey(personId)) {
			return null;
		}
		return data.people.get(personId);
	}
	
	/**
	 * Holds only members of the current project, whereas the people map also keeps entries from
	 * earlier loads.
	 */
	public Collection<PersonBean> getProjectPeople() throws VeldatoPluginException {
		if (data == null || data.projectPeople == null) {
			updateAttributes(null);
		}
		return data.projectPeople.values();
	}
	
    /**
     * Calls beginTask directly, so the monitor must not be null. Cancellation is checked only
     * after the list has arrived.
     */
    public List<ProjectBean> getProjects(IProgressMonitor monitor) throws VeldatoPluginException {
    	try {
    		monitor.beginTask("Getting Projects", 1); 
    		ProjectRestClient projectClient = new ProjectRestClient(this.url,
					getAuthentication(monitor));
			List<ProjectBean> projects = projectClient.getProjects();
			advance(monitor, 1);
			return projects;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Cannot get the list of Projects", e);
			throw new VeldatoPluginException("Cannot get the list of Projects", e);
		}
	}
    
	/**
	 * Severities are keyed by id and rebuilt on each reload.
	 */
	public Collection<SeverityBean> getSeverities() throws VeldatoPluginException {
		if (data == null || data.severities == null) {
			updateAttributes(null);
		}
		return data.severities.values();
	}
	
	/**
	 * Uses the project id field as it stands, without resolving it from the server.
	 */
	public List<CommentBean> getTicketComments(String ticketId, IProgressMonitor monitor) throws VeldatoPluginException {
		CommentRestClient commentClient = new CommentRestClient(this.url, getAuthentication(monitor));
		try {
			return commentClient.getTicketComments(this.projectId, ticketId);
		} catch (IOException e) {
			throw new VeldatoPluginException("Cannot retrieve the comments", e);
		}
	}

	/**
	 * Resolves the project id before the fetch and writes it back to the field; when an id is
	 * already set this changes nothing. The monitor must be non-null.
	 */
	public List<TicketReportBean> getTicketReports(IProgressMonitor monitor)
			throws VeldatoPluginException {
		try {
			monitor.beginTask("Getting Ticket Reports", 1);
			TicketReportRestClient ticketReportClient = new TicketReportRestClient(this.url,
					getAuthentication(monitor));
			this.projectId = getCurrentProjectId(monitor);
			List<TicketReportBean> ticketReports = ticketReportClient.getTicketReports(this.projectId);
			advance(monitor, 1);
			return ticketReports;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Cannot get the list of Ticket Reports", e);
			throw new VeldatoPluginException("Cannot get the list of Ticket Reports", e);
		}
	}

	/**
	 * Builds its client with the current credentials on every call; uploadAttachment relies on
	 * this method to check that the ticket exists.
	 */
	public TicketBean getTicket(String ticketId, IProgressMonitor monitor) throws VeldatoPluginException {
		TicketRestClient ticketClient = new TicketRestClient(this.url,
				getAuthentication(monitor));
		try {
			return ticketClient.getTicketById(this.projectId, ticketId);
		} catch (IOException e) {
			throw new VeldatoPluginException("Cannot get the ticket or the ticket list", e);
		}
	}

	/**
	 * Passes the server's total through as a string, without parsing it.
	 */
	public String getTotalHoursWorked(String ticketId, IProgressMonitor monitor)
	throws VeldatoPluginException {
		TimeEntryRestClient timeEntryClient = new TimeEntryRestClient(this.url, getAuthentication(monitor));
		try {
			return timeEntryClient.getTotalHoursWorked(this.projectId, ticketId);
		} catch (IOException e) {
			throw new VeldatoPluginException("Could not calculate the total hours worked", e);
		}
	}
	
	/**
	 * Rebuilds the version map only when it is missing, keyed as updateAttributes stores it.
	 */
	public Collection<VersionBean> getVersions() throws VeldatoPluginException {
		if (data == null || data.versions == null){
			updateAttributes(null);
		}
		return data.versions.values();
	}
	/**
	 * Expects data to be set; lastUpdate becomes non-zero only when an updateAttributes run
	 * reaches its last step.
	 */
	public boolean hasAttributes() {
		if (data.lastUpdate != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * After the update, the whole attribute cache is reloaded so that the custom field maps show
	 * the new value.
	 */
	public void saveCustomField(String fieldValueId, String fieldValue, IProgressMonitor monitor)
	throws VeldatoPluginException {
		CustomFieldValueRestClient customFieldValueRestClient = new CustomFieldValueRestClient(
				this.url,getAuthentication(monitor));
		try {
			customFieldValueRestClient.updateCustomFieldValue(getCurrentProjectId(monitor), fieldValueId, fieldValue);
			// TODO: consider changing the next line since the attributes update maybe too much ...
			updateAttributes(null);
		} catch (IOException e) {
			throw new VeldatoPluginException("Could not edit the Custom Field with the value: "+fieldValue, e);
		}
	}
	
	/**
	 * The caller's bean is not refreshed from the server after the update, unlike createTicket.
	 */
	public void saveTicket(TicketBean ticket, Boolean shouldCreateNewValueForCustomField1, String field1Value, Boolean shouldCreateValueForCustomField2, String field2Value, Boolean shouldCreateValueForCustomField3, String field3Value, IProgressMonitor monitor)
	throws VeldatoPluginException {
		TicketRestClient ticketClient = new TicketRestClient(this.url, getAuthentication(monitor));
		try {
			ticketClient.updateTicket(getCurrentProjectId(monitor), ticket, shouldCreateNewValueForCustomField1, field1Value, shouldCreateValueForCustomField2, field2Value, shouldCreateValueForCustomField3, field3Value);
		} catch (IOException e) {
			throw new VeldatoPluginException("Could not save the ticket", e);
		}
	}

	/**
	 * Runs the saved ticket report whose id the query holds under "ticketReportId"; if that
	 * attribute is absent, null is passed to the REST client.
	 */
	public List<TicketBean> search(IRepositoryQuery query, IProgressMonitor monitor) throws VeldatoPluginException {
		TicketRestClient ticketClient = new TicketRestClient(this.url, getAuthentication(monitor));
		try {
			String ticketReportId = query.getAttribute("ticketReportId");
			return ticketClient.getTicketsByReport(this.projectId, ticketReportId);
		} catch (IOException e) {
			throw new VeldatoPluginException("Cannot get the list of tickets", e);
		}
	}

	/**
	 * Replaces the cache wholesale; the lazy getters reload only if a map in the supplied cache is
	 * null.
	 */
	public void setData(VeldatoClientData data) {
		this.data = data;
	}

	/**
	 * Same lazy check as the other project-level getters; the flag comes from the cached project.
	 */
	public Boolean timeTrackingEnabled() throws VeldatoPluginException { // or Time Tracking activated
		if ( data == null || data.currentProject == null ) {
			updateAttributes(null);
		}
		
		return data.currentProject.getEnableTimeTracking();
	}

	/**
	 * Reloads the project, custom field values, milestones, components, severities, versions and
	 * project people, in that order, for seven units of work to match the seven advance calls.
	 * Each map is replaced rather than merged, except people and peopleByUsername, which keep
	 * entries from earlier calls. Any failure, including cancellation, is wrapped in
	 * VeldatoPluginException.
	 */
	private void updateAttributes(IProgressMonitor monitor) throws VeldatoPluginException {
		// Created here so that the private overload can also serve callers that find no cache.
		if (data == null) {
			this.data = new VeldatoClientData();
		}
		try {
			// A null monitor is allowed here and is passed on to advance and getAuthentication.
			if (monitor != null) {
				monitor.beginTask("Updating Attributes", 7);
			}

			ProjectRestClient projectClient = new ProjectRestClient(this.url,
					getAuthentication(monitor));
			// Uses the project id field directly, as does every request in this method.
			ProjectBean currentProject = projectClient.getProject(this.projectId);
			this.data.currentProject = currentProject;
			advance(monitor, 1);
				
			CustomFieldValueRestClient customFieldValueClient = new CustomFieldValueRestClient(
					this.url, getAuthentication(monitor));
			List<CustomFieldValueBean> customFieldValues = customFieldValueClient.getCustomFieldValues(this.projectId);
			this.data.customField1Values = new HashMap<String, CustomFieldValueBean>();
			this.data.customField2Values = new HashMap<String, CustomFieldValueBean>();
			this.data.customField3Values = new HashMap<String, CustomFieldValueBean>();
			// Sized to all returned values; values whose field number is not 1, 2 or 3 leave their
			// slot null.
			this.data.customFieldIds = new String[customFieldValues.size()];
			int count=0;
			for (CustomFieldValueBean customFieldValue : customFieldValues) {
				if (customFieldValue.getFieldNumber().equals("1")) {
					this.data.customField1Values.put(customFieldValue.getCustomFieldId(), customFieldValue);
					this.data.customFieldIds[count] = customFieldValue.getCustomFieldId();
				} else if (customFieldValue.getFieldNumber().equals("2")) {
					this.data.customField2Values.put(customFieldValue.getCustomFieldId(), customFieldValue);
					this.data.customFieldIds[count] = customFieldValue.getCustomFieldId();
				} else if (customFieldValue.getFieldNumber().equals("3")) {
					this.data.customField3Values.put(customFieldValue.getCustomFieldId(), customFieldValue);
					this.data.customFieldIds[count] = customFieldValue.getCustomFieldId();
				}
				// Counts every value, matched or not, so slot positions follow list order: numbers
				// "1", "4", "2" give [id1, null, id2].
				count++;
			}
			advance(monitor, 1);

			MilestoneRestClient milestoneClient = new MilestoneRestClient(this.url,
					getAuthentication(monitor));
			List<MilestoneBean> milestones = milestoneClient.getMilestones(this.projectId);
			this.data.milestones = new HashMap<String, MilestoneBean>();
			for (MilestoneBean milestone : milestones) {
				this.data.milestones.put(milestone.getId(), milestone);
			}
			advance(monitor, 1);
			
			ComponentRestClient componentClient = new ComponentRestClient(this.url,
					getAuthentication(monitor));
			List<ComponentBean> components = componentClient.getComponents(this.projectId);
			this.data.components = new HashMap<String, ComponentBean>();
			for (ComponentBean component : components) {
				this.data.components.put(component.getId(), component);
			}
			advance(monitor, 1);

			SeverityRestClient severityClient = new SeverityRestClient(this.url,
				getAuthentication(monitor));
			List<SeverityBean> severities = severityClient.getSeverities(this.projectId);
			this.data.severities = new HashMap<String, SeverityBean>();
			for (SeverityBean severity : severities) {
				this.data.severities.put(severity.getId(), severity);
			}
			advance(monitor, 1);

			VersionRestClient versionClient = new VersionRestClient(this.url,
				getAuthentication(monitor));
			List<VersionBean> versions = versionClient.getVersions(this.projectId);
			this.data.versions = new HashMap<String, VersionBean>();
			for (VersionBean version : versions) {
				//TODO: consider whether it ought to be getId() or getVersionId()
				this.data.versions.put(version.getId(), version);
			}
			advance(monitor, 1);
			
			PersonRestClient personClient = new PersonRestClient(this.url, getAuthentication(monitor));
			List<PersonBean> projectPeople = personClient.getProjectPeople(this.projectId);
			this.data.projectPeople = new HashMap<String, PersonBean>();
			for (PersonBean person: projectPeople) {
				this.data.projectPeople.put(person.getId(), person);
				this.data.people.put(person.getId(), person);
				this.data.peopleByUsername.put(person.getUsername(), person);
			}
			// Set before the last advance, so a cancel detected at that step still leaves
			// lastUpdate marked.
			data.lastUpdate = (new Date()).getTime();
			advance(monitor, 1);
		} catch (Exception ex) {
			throw new VeldatoPluginException("Cannot initialize Veldato Data", ex);
		}
	}
	
	/**
	 * Reloads when nothing has been loaded yet or when forced, giving the monitor seven units of
	 * work; the time set inside the private overload is then overwritten with the current
	 * millisecond clock.
	 */
	public void updateAttributes(IProgressMonitor monitor, boolean force) throws VeldatoPluginException {
		if (!hasAttributes() || force) {
			updateAttributes(monitor);
			data.lastUpdate = System.currentTimeMillis();
		}
	}

	/**
	 * Checks that the ticket exists, copies the stream into a temporary file, then uploads it.
	 * With a non-blank comment the file goes onto a newly created comment; otherwise it goes onto
	 * the ticket. The input stream is read to its end but not closed here.
	 */
	public void uploadAttachment(String ticketId,
			String fileName, String description, String contentType, String comment, InputStream inputStream, IProgressMonitor monitor) 
	throws VeldatoPluginException {
		TicketBean ticket = getTicket(ticketId, monitor);
		if (ticket == null) {
			throw new VeldatoPluginException("Cannot find the ticket...");
		}
		AttachmentRestClient attachmentClient = new AttachmentRestClient(this.url, getAuthentication(monitor));
		try {
			// The temporary file is removed only when the JVM exits, not after the upload.
			File out = File.createTempFile("mylyn_generated", ".tmp");
			out.deleteOnExit();
			OutputStream tempOut = new FileOutputStream(out);
			byte[] buffer = new byte[1024];
	        int count;
	        try {
	            // Copies in 1024-byte chunks until read returns -1 at end of stream; count bytes
	            // from each read are written.
	            while ((count = inputStream.read(buffer)) != -1) {
	                tempOut.write(buffer, 0, count);
	            }
	        } finally {
	            // Closed in finally so that the file is flushed and released before the upload
	            // reads it, even if copying fails.
	            tempOut.close();
	        }
	        // How about calling updateTicket() first with the comment before uploading temporary attachment to Veldato ?
	        if ( comment != null && StringUtils.isNotBlank(comment) ) {
	        	CommentRestClient commentClient = new CommentRestClient(this.url, getAuthentication(monitor));
	        	//TODO: consider whether description should be in createComment
				String newlyCreatedCommentId = commentClient.createComment(ticket, comment, getCurrentPerson(monitor).getId());
				String uploadKeyForAttachment = null;
				// A null comment id skips the upload, and a null upload key skips the attachment
				// record, both without any error.
				if (newlyCreatedCommentId != null) {
					uploadKeyForAttachment = attachmentClient.uploadCommentAttachment(out, ticket, newlyCreatedCommentId);
				}
				if (uploadKeyForAttachment != null) {
					// The upload returns a key, and this second call uses it to register the file
					// under its name and content type on the comment.
					attachmentClient.createCommentAttachmentUsingKey(fileName, contentType, uploadKeyForAttachment, this.projectId, ticketId, newlyCreatedCommentId);
				}
	        } else {
	        	//TODO:consider whether its ok to call it description
				String uploadKeyForAttachment = attachmentClient.uploadTicketAttachment(out, ticket);
				if (uploadKeyForAttachment != null) {
					attachmentClient.createTicketAttachmentUsingKey(fileName, contentType, uploadKeyForAttachment, this.projectId, ticketId);
				}
	        }
		} catch (IOException e) {
			throw new VeldatoPluginException("Cannot get the attachment", e);
		}
	}
	
	/**
	 * Checks only that the URL supplied a project id; it makes no server call.
	 */
	public void validate(IProgressMonitor monitor) throws VeldatoPluginException {
		if ( this.projectId == null ) {
			throw new VeldatoPluginException("Cannot get the Project id from url");
		}
	}
	
	//TODO: create a constraint attribute type and then write a method to return a list of tickets which have
	// constraint ... which can really be the epic id ...
		// Also make sure it is for a family having epic and the rest of tickets ...
}
