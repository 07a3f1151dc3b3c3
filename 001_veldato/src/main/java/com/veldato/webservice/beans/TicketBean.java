/*
 * Builds a ticket from XML, either by finding the "ticket" element in a response representation or
 * from a DOM node that is already located. Both constructors run parseTicket, which walks the
 * element's direct children and stores each recognised one. Most values are kept as raw text;
 * created-at and updated-at go through the inherited timestamp parser, due-on through the
 * date-only parser, and the attachments and comments elements are passed to RestClientUtil to
 * build lists. Fields with no matching child, or whose dates fail to parse, stay null. Setters let
 * callers build or change a ticket field by field, and the constants give text codes for priority,
 * status and resolution.
 */
package com.veldato.webservice.beans;

import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TicketBean  extends TemplateBean
{
    /**
     * Priority codes as text, from "1" for lowest to "5" for highest. priority stores the child's
     * text unchanged, so compare it with equals against these codes.
     */
    public static final String PRIORITY_LOWEST = "1";
    public static final String PRIORITY_LOW = "2";
    public static final String PRIORITY_NORMAL = "3";
    public static final String PRIORITY_HIGH = "4";
    public static final String PRIORITY_HIGHEST= "5";

    /**
     * Status codes, to be compared as exact, case-sensitive text against status.
     */
    public static final String STATUS_NEW = "new";
    public static final String STATUS_UNACCEPTED = "unaccepted";
    public static final String STATUS_REASSIGNED = "reassigned";
    public static final String STATUS_REOPENED = "reopened";
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_RESOLVED = "resolved";
    public static final String STATUS_CLOSED = "closed";

    /**
     * Resolution codes, written with underscores such as works_for_me; compare them against
     * resolution as exact text.
     */
    public static final String RESOLUTION_FIXED = "fixed";
    public static final String RESOLUTION_WORKS_FOR_ME = "works_for_me";
    public static final String RESOLUTION_POSTPONED = "postponed";
    public static final String RESOLUTION_DUPLICATE = "duplicate";
    public static final String RESOLUTION_WILL_NOT_FIX = "will_not_fix";
    public static final String RESOLUTION_INVALID = "invalid";

    private String ticketId;
    private String projectId;
    private String assigneeId;
    private String componentId;
    /**
     * Parsed with the yyyy-MM-dd'T'HH:mm:ss pattern; null when the text does not fit.
     */
    private Date createdAt;
    private String description;
    /**
     * Date only, from yyyy-MM-dd, so the time of day is midnight in the JVM default zone.
     */
    private Date dueOn;
    /**
     * Hours estimates are kept as the raw text of their children, so they must be converted before
     * any arithmetic.
     */
    private String hoursEstimateCurrent;
    private String hoursEstimateInitial;
    private String milestoneId;
    /**
     * The ticket number as text, separate from ticketId, which comes from the id child.
     */
    private String number;
    private String priority;
    private String reporterId;
    private String resolution;
    private String resolutionDescription;
    private String status;
    private String summary;
    private Date updatedAt;
    private String severityId;
    private String versionId;
    /**
     * Ids of the values chosen for the three numbered custom fields, read from the fieldN-value-id
     * children.
     */
    private String field1ValueId;
    private String field2ValueId;
    private String field3ValueId;
    private String field1Value;
    private String field2Value;
    private String field3Value;
    /**
     * Built by RestClientUtil from the attachments and comments children. Null when the child is
     * absent or the build throws IOException.
     */
    private List<AttachmentBean> attachments;
    private List<CommentBean> comments;

    /**
     * Construct an instance for a ticket
     *
     */
    public TicketBean()
    {

    }

    /**
     * Instantiate a ticket from a representation
     *
     * @param representation
     * @throws IOException
     */
    public TicketBean(Representation representation) throws IOException
    {
        SaxRepresentation saxRepresentation = new SaxRepresentation(representation);
        // Null when the response has no ticket element, leaving every field null. collectErrors is
        // not called here, so getErrorsMap stays empty for a ticket built this way.
        Node ticket = saxRepresentation.getNode("ticket");

        parseTicket(ticket);
    }

    /**
     * Instantiate a ticket from a node.
     *
     * @param ticket
     */
    public TicketBean(Node ticket)
    {
        //Process the DOM
        parseTicket(ticket);
    }

    /**
     * A single else-if chain over the element's direct children that compares names
     * case-insensitively. Each child sets at most one field, and a repeated child overwrites the
     * earlier value.
     */
    private void parseTicket(Node ticket)
    {
        if(ticket == null)
            return;

        NodeList ticketProperties = ticket.getChildNodes();

        if(ticketProperties == null)
            return;

        for(int i=0; i<ticketProperties.getLength(); i++)
        {
            Node property = ticketProperties.item(i);
            // Skips gaps and unnamed nodes. Whitespace text nodes between elements are named #text
            // and fall through every test below.
            if(property == null || property.getNodeName() == null)
            {
                continue;
            }
            if(property.getNodeName().equalsIgnoreCase("id"))
            {
                ticketId = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("project-id"))
            {
                projectId = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("assignee-id"))
            {
                assigneeId = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("component-id"))
            {
                componentId = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("created-at"))
            {
            	// Text in the yyyy-MM-ddTHH:mm:ss form becomes a Date. Text in another form, or
            	// with the time part missing, gives null without an error.
            	createdAt = getDateValue(property.getTextContent());
            }else if(property.getNodeName().equalsIgnoreCase("description"))
            {
                description = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("due-on"))
            {
                // Only the leading yyyy-MM-dd part is read, so a full timestamp here still parses,
                // to the start of that day.
                dueOn = getDueOnDateValue(property.getTextContent());
            }else if(property.getNodeName().equalsIgnoreCase("hours-estimate-current"))
            {
                hoursEstimateCurrent = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("hours-estimate-initial"))
            {
                hoursEstimateInitial = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("milestone-id"))
            {
                milestoneId = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("number"))
            {
                number = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("priority"))
            {
                priority = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("reporter-id"))
            {
                reporterId = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("resolution"))
            {
                resolution = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("resolution-description"))
            {
                resolutionDescription = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("status"))
            {
                status = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("summary"))
            {
                summary = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("updated-at"))
            {
            	// Same parser as created-at, so a malformed value likewise leaves null instead of
            	// failing the whole parse.
            	updatedAt = getDateValue(property.getTextContent());
            }else if(property.getNodeName().equalsIgnoreCase("severity-id"))
            {
            	severityId = property.getTextContent();
            }else if(property.getNodeName().equalsIgnoreCase("version-id"))
            {
            	versionId = property.getTextContent();
            } else if(property.getNodeName().equalsIgnoreCase("field1-value-id"))
            {
                // Goes through the setter rather than the field. Because the setter only assigns,
                // the result is the same, but any logic added to the setter will also run while
                // parsing.
                setField1ValueId(property.getTextContent());
            }else if(property.getNodeName().equalsIgnoreCase("field2-value-id"))
            {
                setField2ValueId(property.getTextContent());
            }else if(property.getNodeName().equalsIgnoreCase("field3-value-id"))
            {
                setField3ValueId(property.getTextContent());
            }else if(property.getNodeName().equalsIgnoreCase("attachments"))
            {
            	try 
            	{
            		// The whole attachments element is passed, so RestClientUtil reads its
            		// children itself. On IOException the exception is dropped and attachments
            		// keeps its previous value, which is null unless an earlier attachments child
            		// set it.
            		attachments = RestClientUtil.getAttachments(property);
            	}catch(IOException e) {}
            }else if(property.getNodeName().equalsIgnoreCase("comments"))
            {
            	try 
            	{
            		// Handled like attachments: an IOException is dropped and comments keeps its
            		// previous value.
            		comments = RestClientUtil.getCommentsFromTicket(property);
            	}catch(IOException e) {}
            }
        }
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getAssigneeId() {
        return assigneeId;
    }

    public String getComponentId() {
        return componentId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public Date getDueOn() {
        return dueOn;
    }

    public String getHoursEstimateCurrent() {
        return hoursEstimateCurrent;
    }

    public String getHoursEstimateInitial() {
        return hoursEstimateInitial;
    }

    public String getMilestoneId() {
        return milestoneId;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Raw text; compare it with the PRIORITY_ constants using equals, not ==.
     */
    public String getPriority() {
        return priority;
    }

    public String getReporterId() {
        return reporterId;
    }

    public String getResolution() {
        return resolution;
    }

    public String getResolutionDescription() {
        return resolutionDescription;
    }

    public String getStatus() {
        return status;
    }

    public String getSummary() {
        return summary;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getSeverityId() {
        return severityId;
    }

	public String getVersionId() {
		return versionId;
	}
	
	public List<AttachmentBean> getAttachments()
	{
		// Returns the stored list itself, so a caller's changes affect this ticket; may be null.
		return attachments;
	}

	public List<CommentBean> getComments() {
		return comments;
	}    
	
	/**
	 * The setters only assign, with no checks or conversion.
	 */
	public void setTicketId(String ticketId) 
	{
		this.ticketId = ticketId;
	}

	public void setProjectId(String projectId) 
	{
		this.projectId = projectId;
	}

	public void setAssigneeId(String assigneeId) 
	{
		this.assigneeId = assigneeId;
	}

	public void setComponentId(String componentId) 
	{
		this.componentId = componentId;
	}

	/**
	 * Takes a Date directly; the text parsing applies only when a ticket is built from XML.
	 */
	public void setCreatedAt(Date createdAt) 
	{
		this.createdAt = createdAt;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public void setDueOn(Date dueOn) 
	{
		this.dueOn = dueOn;
	}

	public void setHoursEstimateCurrent(String hoursEstimateCurrent) 
	{
		this.hoursEstimateCurrent = hoursEstimateCurrent;
	}

	public void setHoursEstimateInitial(String hoursEstimateInitial) 
	{
		this.hoursEstimateInitial = hoursEstimateInitial;
	}

	public void setMilestoneId(String milestoneId) 
	{
		this.milestoneId = milestoneId;
	}

	public void setNumber(String number) 
	{
		this.number = number;
	}

	public void setPriority(String priority) 
	{
		this.priority = priority;
	}

	public void setReporterId(String reporterId) 
	{
		this.reporterId = reporterId;
	}

	public void setResolution(String resolution) 
	{
		this.resolution = resolution;
	}

	public void setResolutionDescription(String resolutionDescription) 
	{
		this.resolutionDescription = resolutionDescription;
	}

	public void setStatus(String status) 
	{
		this.status = status;
	}

	public void setSummary(String summary) 
	{
		this.summary = summary;
	}

	public void setUpdatedAt(Date updatedAt) 
	{
		this.updatedAt = updatedAt;
	}

	public void setSeverityId(String severityId) 
	{
		this.severityId = severityId;
	}

	public void setVersionId(String versionId) 
	{
		this.versionId = versionId;
	}

    /**
     * parseTicket also calls these fieldN-value-id setters, so a check added here runs for parsed
     * tickets too.
     */
    public void setField1ValueId(String field1ValueId) {
        this.field1ValueId = field1ValueId;
    }

    public String getField1ValueId() {
        return field1ValueId;
    }

    public void setField2ValueId(String field2ValueId) {
        this.field2ValueId = field2ValueId;
    }

    public String getField2ValueId() {
        return field2ValueId;
    }

    public void setField3ValueId(String field3ValueId) {
        this.field3ValueId = field3ValueId;
    }

    public String getField3ValueId() {
        return field3ValueId;
    }

    /**
     * field1Value to field3Value are filled only through these setters, never by parseTicket.
     */
    public void setField1Value(String field1Value) {
        this.field1Value = field1Value;
    }

    public void setField2Value(String field2Value) {
        this.field2Value = field2Value;
    }

    public void setField3Value(String field3Value) {
        this.field3Value = field3Value;
    }
}
