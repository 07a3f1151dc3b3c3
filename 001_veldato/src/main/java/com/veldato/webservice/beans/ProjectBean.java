/*
 * Builds a read-only view of a project from XML, either from a whole response representation or
 * from a DOM node that is already located. From a representation, the "project" element is pulled
 * out and parsed, and then the response's "errors" element is read into the inherited error map.
 * Both paths go through parseDocument, which walks the element's direct children and copies each
 * recognised child's text into a field, converting account-id to Integer and the flag children to
 * Boolean. A field with no matching child stays null, and the class has no setters, so its state
 * is fixed once a constructor returns.
 */
package com.veldato.webservice.beans;

import java.io.IOException;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectBean  extends TemplateBean
{
    /**
     * Raw text of the id child; unlike accountId, it is not converted to a number.
     */
    private String projectId;
    private String title;
    private String description;
    /**
     * Timestamps are kept as the raw text of their children and are not passed through the
     * inherited date helpers, so whatever format arrives is stored unchanged.
     */
    private String createdAt;
    private String updatedAt;
    /**
     * Set by Integer.valueOf on the account-id text; text that is not a whole number throws
     * NumberFormatException, which escapes the constructor.
     */
    private Integer accountId;
    private String shortName;
    private String theme;
    /**
     * Filled from the default-ticket-report-id child, so it holds an id as text.
     */
    private String defaultTicketReport;
    /**
     * Boolean flags are true only when the text equals "true", ignoring case. "yes", "1" or an
     * empty child give false, while a missing child leaves null.
     */
    private Boolean closeTicketSimultaneously;
    private Boolean enableTimeTracking;
    private String assigneeOnResolve;
    private Boolean archived;
    /**
     * Each of the three numbered ticket-field slots has an active flag, a disposition and a title,
     * read from ticket-fieldN-active, -disposition and -title.
     */
    private Boolean ticketField1Active;
    private Boolean ticketField2Active;
    private Boolean ticketField3Active;
    private String ticketField1Disposition;
    private String ticketField2Disposition;
    private String ticketField3Disposition;
    private String ticketField1Title;
    private String ticketField2Title;
    private String ticketField3Title;


    /**
     * Construct an instance for a project
     *
     */
    public ProjectBean()
    {

    }

    /**
     * Instantiate a project from a representation
     *
     * @param representation
     * @throws IOException
     */
    public ProjectBean(Representation representation) throws IOException
    {
        // The same wrapper is searched twice, first for the project element and then for errors,
        // so both come from one response.
        SaxRepresentation saxRepresentation = new SaxRepresentation(representation);
        // Null when the response has no project element; parseDocument then returns at once and
        // every field stays null.
        Node project = saxRepresentation.getNode("project");

        parseDocument(project);
        // Runs after parsing and does not depend on it, so errors are collected even when no
        // project element was found.
        collectErrors(saxRepresentation);
    }

    /**
     * Instantiate a project from a node.
     *
     * @param project
     */
    public ProjectBean(Node project)
    {
        //Process the DOM
        parseDocument(project);
    }

    /**
     * Copies the text of each direct child of project into the field its name selects, comparing
     * names case-insensitively, so "ID" and "id" both match. Nested elements are not visited on
     * their own; a child's getTextContent joins the text of all its descendants.
     */
    private void parseDocument(Node project)
    {
        if(project == null)
            return;

        NodeList projectProperties = project.getChildNodes();

        if(projectProperties == null)
            return;
        // Whitespace and comment nodes between elements have names such as #text and #comment,
        // match none of the tests below, and are passed over.
        for(int i=0; i<projectProperties.getLength(); i++)
        {
            Node property = projectProperties.item(i);
            // Skips gaps in the list and nodes without a name or text. An empty element still
            // yields "" rather than null, so it reaches the conversions below.
            if(property == null || property.getNodeName() == null || property.getTextContent() == null)
            {
                continue;
            }
            // The tests are separate ifs, not an else-if chain, so each node is checked against
            // every name. Because the names differ, at most one assignment happens per node, and a
            // repeated child overwrites the earlier value.
            if(property.getNodeName().equalsIgnoreCase("id"))
                projectId = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("title"))
                title = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("description"))
                description = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("created-at"))
                createdAt = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("updated-at"))
                updatedAt = property.getTextContent();
            // Example: <account-id>42</account-id> gives 42, while <account-id/> gives "", and
            // Integer.valueOf("") throws NumberFormatException.
            if(property.getNodeName().equalsIgnoreCase("account-id"))
                accountId = Integer.valueOf(property.getTextContent());
            if(property.getNodeName().equalsIgnoreCase("short-name"))
                shortName = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("theme"))
                theme = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("default-ticket-report-id"))
                defaultTicketReport = property.getTextContent();
            // Example: text "TRUE" gives true; "false", "1" or "" give false.
            if(property.getNodeName().equalsIgnoreCase("close-ticket-simultaneously-default"))
                closeTicketSimultaneously = Boolean.valueOf(property.getTextContent());
            if(property.getNodeName().equalsIgnoreCase("enable-time-tracking"))
                enableTimeTracking = Boolean.valueOf(property.getTextContent());
            if(property.getNodeName().equalsIgnoreCase("assignee-on-resolve"))
                assigneeOnResolve = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("archived"))
                archived = Boolean.valueOf(property.getTextContent());
            if(property.getNodeName().equalsIgnoreCase("ticket-field1-active"))
                ticketField1Active = Boolean.valueOf(property.getTextContent());
            if(property.getNodeName().equalsIgnoreCase("ticket-field2-active"))
                ticketField2Active = Boolean.valueOf(property.getTextContent());
            if(property.getNodeName().equalsIgnoreCase("ticket-field3-active"))
                ticketField3Active = Boolean.valueOf(property.getTextContent());
            if(property.getNodeName().equalsIgnoreCase("ticket-field1-disposition"))
                ticketField1Disposition = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("ticket-field2-disposition"))
                ticketField2Disposition = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("ticket-field3-disposition"))
                ticketField3Disposition = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("ticket-field1-title"))
                ticketField1Title = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("ticket-field2-title"))
                ticketField2Title = property.getTextContent();
            if(property.getNodeName().equalsIgnoreCase("ticket-field3-title"))
                ticketField3Title = property.getTextContent();
        }
    }

    public String getProjectId() {
        return projectId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getTheme() {
        return theme;
    }

    public String getDefaultTicketReport() {
        return defaultTicketReport;
    }

    public Boolean getCloseTicketSimultaneously() {
        return closeTicketSimultaneously;
    }

    public Boolean getEnableTimeTracking() {
        return enableTimeTracking;
    }

    public String getAssigneeOnResolve() {
        return assigneeOnResolve;
    }

    public Boolean getArchived() {
        return archived;
    }

    public Boolean getTicketField1Active() {
        return ticketField1Active;
    }

    public Boolean getTicketField2Active() {
        return ticketField2Active;
    }

    public Boolean getTicketField3Active() {
        return ticketField3Active;
    }

    public String getTicketField1Disposition() {
        return ticketField1Disposition;
    }

    public String getTicketField2Disposition() {
        return ticketField2Disposition;
    }

    public String getTicketField3Disposition() {
        return ticketField3Disposition;
    }

    public String getTicketField1Title() {
        return ticketField1Title;
    }

    public String getTicketField2Title() {
        return ticketField2Title;
    }

    public String getTicketField3Title() {
        return ticketField3Title;
    }
    
    @Override
    public String toString()
    {
    	// A project with no title becomes an empty string rather than the text "null".
    	if (title == null)
    		return "";
    	return title;
    }
}
