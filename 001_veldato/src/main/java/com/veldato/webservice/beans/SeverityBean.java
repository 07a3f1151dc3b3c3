/*
 * Holds one severity read from XML: its id, name, project id and two timestamps, all kept as raw
 * text. The Representation constructor finds the "severity" element, parses it and then fills the
 * inherited error map from the same response, while the Node constructor only parses.
 * parseSeverity copies each direct child's text into the field named by its element name, ignoring
 * case. The setters let callers fill or change these fields directly.
 */
package com.veldato.webservice.beans;

import java.io.IOException;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SeverityBean extends TemplateBean
{
    private String createdAt;
    private String id;
    private String name;
    private String projectId;
    private String updatedAt;

    public SeverityBean()
    {

    }

    public SeverityBean(Representation representation) throws IOException
    {
        SaxRepresentation saxRepresentation = new SaxRepresentation(representation);
        // Null when the response has no severity element, in which case parseSeverity returns at
        // once and all fields stay null.
        Node severity = saxRepresentation.getNode("severity");

        parseSeverity(severity);
        // Reads the errors element from the same wrapper after parsing, whether or not a severity
        // was found.
        collectErrors(saxRepresentation);
    }

    public SeverityBean(Node severity)
    {
        //Process the DOM
        parseSeverity(severity);
    }

    /**
     * An else-if chain over the direct children, so each child matches at most one name. Unknown
     * children and whitespace text nodes (named #text) are passed over, and a repeated child
     * overwrites the earlier value.
     */
    private void parseSeverity(Node severity)
    {
        if(severity == null)
            return;

        NodeList severityProperties = severity.getChildNodes();

        if(severityProperties == null)
            return;
        for(int i=0; i<severityProperties.getLength(); i++)
        {
            Node property = severityProperties.item(i);
            if(property.getNodeName().equalsIgnoreCase("created-at"))
                createdAt = property.getTextContent();
            else if(property.getNodeName().equalsIgnoreCase("id"))
                id = property.getTextContent();
            else if(property.getNodeName().equalsIgnoreCase("name"))
                name = property.getTextContent();
            else if(property.getNodeName().equalsIgnoreCase("project-id"))
                projectId = property.getTextContent();
            else if(property.getNodeName().equalsIgnoreCase("updated-at"))
                updatedAt = property.getTextContent();
        }
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
    
    /**
     * The setters only assign, with no checks or conversion.
     */
    public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
}
