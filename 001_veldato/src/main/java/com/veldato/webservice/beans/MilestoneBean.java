package com.veldato.webservice.beans;

import java.io.IOException;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class that represents an Milestone.
 */
public class MilestoneBean extends TemplateBean
{

    /**
     * The Id of the Milestone
     */
    private String id;

    /**
     * The Id of the project the Milestone is in
     */
    private String projectId;

    /**
     * The title of the Milestone
     */
    private String title;

    /**
     * When this Milestone is due
     */
    private String dueOn;

    /**
     * Id of the Person responsible for the Milestone
     */
    private String personResponsibleId;

    /**
     * Flag for whether this Milestone has been completed
     */
    private Boolean completed;

    /**
     * When this Milestone was created
     */
    private String createdAt;

    /**
     * When this Milestone was last updated
     */
    private String updatedAt;

    /**
     * Flag for whether this Milestone has been archived
     */
    private Boolean archived;


    /**
     * Leaves every field null. This bean has no setters, so only parsing fills it.
     */
    public MilestoneBean()
    {
    }

    /**
     * An IOException from reading reaches the caller. Errors in the response are collected after
     * parsing.
     */
    public MilestoneBean(Representation representation) throws IOException
    {
        SaxRepresentation saxRepresentation = new SaxRepresentation(representation);
        Node milestone = saxRepresentation.getNode("milestone");
        parseMilestone(milestone);
        collectErrors(saxRepresentation);
    }
    
    public MilestoneBean(Node milestone)
	{
		parseMilestone(milestone);
	}
    
    private void parseMilestone(Node milestone)
    {
    	// A null node leaves every field null.
    	if(milestone != null)
		{
			NodeList milestoneProperties = milestone.getChildNodes();
	
			int length;
	
			if (milestoneProperties != null)
			{
				length = milestoneProperties.getLength();
	
				// Text nodes between the properties are named #text and match no property.
				for (int i=0; i<length; i++)
				{
					Node property = milestoneProperties.item(i);
	
					if( property != null && property.getNodeName() != null && property.getTextContent() != null )
					{
	
						if (property.getNodeName().equalsIgnoreCase("project-id"))
						{
							projectId = property.getTextContent();
						}
						else if (property.getNodeName().equalsIgnoreCase("id"))
						{
							id = property.getTextContent();
						}
						else if (property.getNodeName().equalsIgnoreCase("title"))
						{
							title = property.getTextContent();
						}
						else if (property.getNodeName().equalsIgnoreCase("due-on"))
						{
							dueOn = property.getTextContent();
						}
						else if (property.getNodeName().equalsIgnoreCase("person-responsible-id"))
						{
							personResponsibleId = property.getTextContent();
						}
						else if (property.getNodeName().equalsIgnoreCase("completed"))
						{
							// Boolean.valueOf gives true only for "true" in any letter case; any
							// other text, empty included, gives false. A missing element leaves
							// the flag null, so callers must handle three states.
							completed = Boolean.valueOf(property.getTextContent());
						}
						else if (property.getNodeName().equalsIgnoreCase("created-at"))
						{
							// Dates stay as raw text here rather than going through getDateValue,
							// and due-on is kept as text too.
							createdAt = property.getTextContent();
						}
						else if (property.getNodeName().equalsIgnoreCase("updated-at"))
						{
							updatedAt = property.getTextContent();
						}
						else if (property.getNodeName().equalsIgnoreCase("archived"))
						{
							archived = Boolean.valueOf(property.getTextContent());
						}
					}
				}
	
			}
    	}
    }

   public String getId()
    {
        return id;
    }

    public String getProjectId()
    {
        return projectId;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDueOn()
    {
        return dueOn;
    }

    public String getPersonResponsibleId()
    {
        return personResponsibleId;
    }
    
    public Boolean getCompleted()
    {
        return completed;
    }

    public String getCreatedAt()
    {
        return createdAt;
    }

    public String getUpdatedAt()
    {
        return updatedAt;
    }
    
    public Boolean getArchived()
    {
        return archived;
    }
}
