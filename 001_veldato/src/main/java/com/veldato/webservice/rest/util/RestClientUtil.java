package com.veldato.webservice.rest.util;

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
import com.veldato.webservice.beans.TimeEntryBean;
import com.veldato.webservice.beans.VersionBean;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers that turn Restlet XML responses into lists of beans. Each method finds one
 * container element by name and builds a bean from every child element whose name matches,
 * ignoring case. Other children, such as whitespace text nodes, are skipped.
 */
public class RestClientUtil {
	
	/**
	 * Extract AttachmentBeans from a Representation in XML format.  This is used when
	 * reading in a list of attachments for a ticket in GET.
	 * 
	 * @param representation
	 * @return
	 */
	public static List<AttachmentBean> getAttachments(Representation representation) throws IOException {
		// Wraps the response for DOM-style lookup. The container element is then looked up by
		// name.
		SaxRepresentation attachmentsNode = new SaxRepresentation(representation);
		Node node = attachmentsNode.getNode("attachments");
		if (node != null) {
			return getAttachments(node);
		}
		// Unlike most of the other list readers, this one returns null rather than an empty list
		// when there is no "attachments" element. Callers must tell "no element" apart from "no
		// attachments".
		return null;
	}
	
	/**
	 * Extract AttachmentBeans from an XML node
	 * 
	 * @param attachmentsNode	node where the attachments are contained
	 */
	public static List<AttachmentBean> getAttachments(Node attachmentsNode) throws IOException {
		// The Node overload never returns null: a container with no matching children yields an
		// empty list.
		List<AttachmentBean> attachments = new LinkedList<AttachmentBean>();
		NodeList properties = attachmentsNode.getChildNodes();
		if (properties != null) {
			for (int i = 0; i < properties.getLength(); i++) {
				Node property = properties.item(i);
				// Each child is tested by its own name, so the first child counts too, and text
				// nodes between elements fail the name check.
				if (property != null && property.getNodeName() != null && property.getNodeName().equalsIgnoreCase("attachment")) {
					attachments.add(new AttachmentBean(property));
				}
			}
		}
		return attachments;
	}
	
	
	/**
	 * Extract CommentBeans from a Representation in XML format.  This is used when
	 * reading in a list of comments for a ticket in GET.
	 * 
	 * @param representation
	 * @return
	 */
	public static List<CommentBean> getCommentsFromTicket(Representation representation) throws IOException {
		SaxRepresentation commentsNode = new SaxRepresentation(representation);
		Node node = commentsNode.getNode("comments");
		if (node != null) {
			return getCommentsFromTicket(node);
		}
		// Returns null, not an empty list, when there is no "comments" element, the same as
		// getAttachments.
		return null;
	}
	
	/**
	 * Extract CommentBeans from an XML node
	 * 
	 * @param commentsNode	node where the comments are contained
	 */
	public static List<CommentBean> getCommentsFromTicket(Node commentsNode) throws IOException {
		// Never returns null. Children other than "comment" elements are dropped.
		List<CommentBean> comments = new LinkedList<CommentBean>();
		NodeList properties = commentsNode.getChildNodes();
		if (properties != null) {
			for (int i = 0; i < properties.getLength(); i++) {
				Node property = properties.item(i);
				if (property != null && property.getNodeName() != null && property.getNodeName().equalsIgnoreCase("comment")) {
					comments.add(new CommentBean(property));
				}
			}
		}
		return comments;
	}

	
	/**
	 * Extract TicketBeans from a Representation in XML format.  This is used when
	 * reading in a list of tickets for a ticket-report in GET.
	 * 
	 * @param representation
	 * @return
	 */
	public static List<TicketBean> getTicketsFromTicketReport(Representation representation) throws IOException {
		// The result is always a list, empty if the report element or any level below it is
		// missing.
		List<TicketBean> ticketsFromTicketReport = new LinkedList<TicketBean>();
		SaxRepresentation ticketsNode = new SaxRepresentation(representation);
		Node node = ticketsNode.getNode("ticket-report");
		if (node != null) {
			NodeList ticketReportProperties = node.getChildNodes();
			if (ticketReportProperties != null) {
				for (int i = 0; i < ticketReportProperties.getLength(); i++) {
					// The path walked is ticket-report > groups > (each group) > tickets > ticket.
					// At every level each child is tested by its own name.
					Node ticketReportProperty = ticketReportProperties.item(i);
					if (ticketReportProperty != null && ticketReportProperty.getNodeName() != null && ticketReportProperty.getNodeName().equalsIgnoreCase("groups")) {
						NodeList ticketReportGroups = ticketReportProperty.getChildNodes();
						if (ticketReportGroups != null){
							for (int j = 0; j < ticketReportGroups.getLength(); j++) {
								// At the group level the child itself is used. A text node between
								// groups has no children, so it adds nothing.
								NodeList ticketReportGroupProperties = ticketReportGroups.item(j).getChildNodes();
								if (ticketReportGroupProperties != null) {
									for (int k = 0; k < ticketReportGroupProperties.getLength(); k++) {
										Node ticketReportGroupProperty = ticketReportGroupProperties.item(k);
										if (ticketReportGroupProperty != null && ticketReportGroupProperty.getNodeName() != null && ticketReportGroupProperty.getNodeName().equalsIgnoreCase("tickets")) {
											NodeList ticketsList = ticketReportGroupProperty.getChildNodes();
											if (ticketsList != null){
												for (int t = 0; t < ticketsList.getLength(); t++) {
													Node ticket = ticketsList.item(t);
													if (ticket != null && ticket.getNodeName() != null && ticket.getNodeName().equalsIgnoreCase("ticket")) {
														ticketsFromTicketReport.add(new TicketBean(ticket));
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Tickets from every group are flattened into one list in document order, with no
		// group boundaries kept.
		return ticketsFromTicketReport;
	}
	
	/**
	 * Extract ProjectBeans from a Representation in XML format.  This is used when 
	 * reading in a list of projects in GET.
	 * 
	 * @param representation
	 * @return
	 */
	public static List<ProjectBean> getProjects(Representation representation) throws IOException {
		List<ProjectBean> projects = new LinkedList<ProjectBean>();
		SaxRepresentation projectsNode = new SaxRepresentation(representation);
		Node node = projectsNode.getNode("projects");
		if (node != null) {
			NodeList projectProperties = node.getChildNodes();
			if (projectProperties != null) {
				for (int i = 0; i < projectProperties.getLength(); i++) {
					Node property = projectProperties.item(i);
					if (property != null && property.getNodeName() != null && property.getNodeName().equalsIgnoreCase("project")) {
						projects.add(new ProjectBean(property));
					}
				}
			}
		}
		return projects;
	}

	/**
	 * Output the contents of a representation.  Useful for debugging.
	 */
	public static void debugOutput(Representation r) {
		// On an IOException nothing is printed and the exception is dropped, so the caller cannot
		// tell a read failure from an empty body.
		try {
			System.out.print(r.getText());
		} catch (IOException e) {
		}
	}

	/**
	 * Extract TicketReportBeans from a Representation in XML format.  This is used when
	 * reading in a list of ticket reports in GET.
	 * 
	 * @param representation
	 * @return
	 */
	public static List<TicketReportBean> getTicketReports(Representation representation) throws IOException {
		List<TicketReportBean> ticketReports = new LinkedList<TicketReportBean>();
		SaxRepresentation ticketReportsNode = new SaxRepresentation(representation);
		Node node = ticketReportsNode.getNode("ticket-reports");
		if (node != null) {
			NodeList ticketReportProperties = node.getChildNodes();
			if (ticketReportProperties != null) {
				for (int i = 0; i < ticketReportProperties.getLength(); i++) {
					Node property = ticketReportProperties.item(i);
					if (property != null && property.getNodeName() != null && property.getNodeName().equalsIgnoreCase("ticket-report")) {
						ticketReports.add(new TicketReportBean(property));
					}
				}
			}
		}
		return ticketReports;
	}

	/**
	 * Extract MilestoneBean from a Representation in XML format.
	 * 
	 * @param representation
	 * @return
	 * @throws IOException 
	 */
	public static List<MilestoneBean> getMilestones(Representation representation) throws IOException {
		List<MilestoneBean> milestones = new LinkedList<MilestoneBean>();
		SaxRepresentation documentsNode = new SaxRepresentation(representation);
		Node node = documentsNode.getNode("milestones");
		if (node != null) {
			NodeList milestoneProperties = node.getChildNodes();
			if (milestoneProperties != null) {
				for (int i = 0; i < milestoneProperties.getLength(); i++) {
					Node property = milestoneProperties.item(i);
					if (property != null && property.getNodeName() != null && property.getNodeName().equalsIgnoreCase("milestone")) {
						milestones.add(new MilestoneBean(property));
					}
				}
			}
		}
		return milestones;
	}
	
	/**
	 * Extract ComponentBean from a Representation in XML format.
	 * 
	 * @param representation
	 * @return
	 * @throws IOException 
	 */
	public static List<ComponentBean> getComponents(Representation representation) throws IOException {
		List<ComponentBean> components = new LinkedList<ComponentBean>();
		SaxRepresentation documentsNode = new SaxRepresentation(representation);
		Node node = documentsNode.getNode("components");
		if (node != null) {
			NodeList properties = node.getChildNodes();
			if (properties != null) {
				for (int i = 0; i < properties.getLength(); i++) {
					Node property = properties.item(i);
					if (property != null && property.getNodeName() != null && property.getNodeName().equalsIgnoreCase("component")) {
						components.add(new ComponentBean(property));
					}
				}
			}
		}
		return components;
	}
	
	/**
	 * Extract PersonBean from a Representation in XML format.  This is used when
	 * reading in a list of people in GET.
	 * 
	 * @param representation
	 * @return
	 * @throws IOException 
	 */
	public static List<PersonBean> getPeople(Representation representation) throws IOException {
		List<PersonBean> people = new LinkedList<PersonBean>();
		SaxRepresentation documentsNode = new SaxRepresentation(representation);
		Node node = documentsNode.getNode("people");
		if (node != null) {
			NodeList properties = node.getChildNodes();
			if (properties != null) {
				for (int i = 0; i < properties.getLength(); i++) {
					Node property = properties.item(i);
					if (property != null && property.getNodeName() != null && property.getNodeName().equalsIgnoreCase("person")) {
						people.add(new PersonBean(property));
					}
				}
			}
		}
		return people;
	}

	/**
	 * Extract a list of SeverityBeans from a Representation in XML format. This
	 * is used when reading in a list of severities in GET.
	 * 
	 * @param representation
	 * @return
	 * @throws IOException
	 */
	public static List<SeverityBean> getSeverities(Representation representation) throws IOException {
		List<SeverityBean> severities = new LinkedList<SeverityBean>();
		SaxRepresentation severitiesNode = new SaxRepresentation(representation);
		Node node = severitiesNode.getNode("severities");
		if (node != null) {
			NodeList properties = node.getChildNodes();
			if (properties != null) {
				for (int i = 0; i < properties.getLength(); i++) {
					Node property = properties.item(i);
					if (property != null && property.getNodeName() != null && property.getNodeName().equalsIgnoreCase("severity")) {
						severities.add(new SeverityBean(property));
					}
				}
			}
		}
		return severities;
	}

	/**
	 * Extract VersionBeans from a Representation in XML format.  This is used when
	 * reading in a list of versions in GET.
	 * 
	 * @param representation
	 * @return
	 * @throws IOException 
	 */
	public static List<VersionBean> getVersions(Representation representation) throws IOException {
		List<VersionBean> versions = new LinkedList<VersionBean>();
		SaxRepresentation versionsNode = new SaxRepresentation(representation);
		Node node = versionsNode.getNode("versions");
		if (node != null) {
			NodeList properties = node.getChildNodes();
			if (properties != null) {
				for (int i = 0; i < properties.getLength(); i++) {
					Node property = properties.item(i);
					if (property != null && property.getNodeName() != null && property.getNodeName().equalsIgnoreCase("version")) {
						versions.add(new VersionBean(property));
					}
				}
			}
		}
		return versions;
	}

	/**
	 * Extract TimeEntryBeans from a Representation in XML format.  This is used when
	 * reading in a list of time-entries in GET.
	 * 
	 * @param representation
	 * @return
	 * @throws IOException 
	 */
	public static List<TimeEntryBean> getTimeEntries(Representation representation) throws IOException {
		List<TimeEntryBean> timeEntries = new LinkedList<TimeEntryBean>();
		SaxRepresentation timeEntriesNode = new SaxRepresentation(representation);
		Node node = timeEntriesNode.getNode("time-entries");
		if (node != null) {
			NodeList properties = node.getChildNodes();
			if (properties != null) {
				for (int i = 0; i < properties.getLength(); i++) {
					Node property = properties.item(i);
					if (property != null && property.getNodeName() != null && property.getNodeName().equalsIgnoreCase("time-entry")) {
						timeEntries.add(new TimeEntryBean(property));
					}
				}
			}
		}
		return timeEntries;
	}

	/**
	 * Extract CustomFieldValueBeans from a Representation in XML format.  This is used when
	 * reading in a list of custom-field-values in GET.
	 * 
	 * @param representation
	 * @return
	 * @throws IOException 
	 */
	public static List<CustomFieldValueBean> getCustomFieldValues(Representation representation) throws IOException {
		List<CustomFieldValueBean> customFieldValues = new LinkedList<CustomFieldValueBean>();
		SaxRepresentation customFieldValuesNode = new SaxRepresentation(representation);
		Node node = customFieldValuesNode.getNode("custom-field-values");
		if (node != null) {
			NodeList properties = node.getChildNodes();
			if (properties != null) {
				for (int i = 0; i < properties.getLength(); i++) {
					Node property = properties.item(i);
					if (property != null && property.getNodeName() != null && property.getNodeName().equalsIgnoreCase("custom-field-value")) {
						customFieldValues.add(new CustomFieldValueBean(property));
					}
				}
			}
		}
		return customFieldValues;
	}
	
	/**
	 * Read the upload key from the text of the "upload" element, or null if absent.
	 */
	public static String getUploadKey(Representation representation) throws IOException {
		String uploadKey = null;
		SaxRepresentation uploadKeyNode = new SaxRepresentation(representation);
		Node node = uploadKeyNode.getNode("upload");
		if (node != null){
	        // The first child of "upload" that is not whitespace is read, so indented XML gives
	        // the same key; if "upload" is empty, the result stays null.
	        Node keyNode = node.getFirstChild();
	        while (keyNode != null && keyNode.getNodeType() == Node.TEXT_NODE && keyNode.getTextContent().trim().isEmpty()) {
	        	keyNode = keyNode.getNextSibling();
	        }
	        if (keyNode != null){
	        	// For a text node this is the text itself. For an element child it is all text
	        	// beneath that element, concatenated.
	        	uploadKey = keyNode.getTextContent();
	        }
		}
		
		return uploadKey;
		
	}
}
