package com.veldato.webservice.beans;

import java.io.IOException;
import java.util.Date;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A custom field value read from a custom-field-value element. fieldNumber, customFieldId and
 * projectId have no setters and are set only by parsing.
 */
public class CustomFieldValueBean extends TemplateBean {
	
	private String fieldNumber;
	private String customFieldId;
	private String projectId;
	
	private String value;
	
	private Date createdAt;
	private Date updatedAt;

	/**
	 * Default constructor.
	 */
	public CustomFieldValueBean(){
		
	}
	
	/**
	 * Constructor.
	 * @param representation
	 * @throws IOException
	 */
	public CustomFieldValueBean(Representation representation) throws IOException{
		// An IOException from reading reaches the caller.
		final SaxRepresentation saxRepresentation = new SaxRepresentation(representation);
		final Node customFieldValue = saxRepresentation.getNode("custom-field-value");
		parseCustomFieldValue(customFieldValue);
	}
	
	/**
	 * Constructor.
	 * @param customFieldValue
	 */
	public CustomFieldValueBean(Node customFieldValue){
		parseCustomFieldValue(customFieldValue);
	}
	
	/**
	 * Parses a custom field value node.
	 * @param customFieldValue
	 */
	private void parseCustomFieldValue(Node customFieldValue){
		if(customFieldValue != null){
			
			final NodeList customFieldValueProperties = customFieldValue.getChildNodes();
			
			if (customFieldValueProperties != null) {
				for (int i = 0; i < customFieldValueProperties.getLength(); i++) {
					// Text nodes between the elements are named #text and match nothing.
					final Node property = customFieldValueProperties.item(i);
					
					// This unbraced if governs the whole else-if chain below. Only one branch runs
					// per node, and a repeated element overwrites the earlier value.
					if ((property != null ) && (property.getNodeName() != null )
							&& (property.getTextContent() != null ))
						if (property.getNodeName().equalsIgnoreCase("field-number")) {
							fieldNumber = property.getTextContent();
						} else if (property.getNodeName().equalsIgnoreCase("id")) {
							customFieldId = property.getTextContent();
						} else if (property.getNodeName().equalsIgnoreCase("project-id")) {
							projectId = property.getTextContent();
						} else if (property.getNodeName().equalsIgnoreCase("value")) {
							value = property.getTextContent();
						} else if (property.getNodeName().equalsIgnoreCase("created-at")) {
							// Dates go through getDateValue, while value and the ids stay as text.
							createdAt = getDateValue(property.getTextContent());
						} else if (property.getNodeName().equalsIgnoreCase("updated-at")) {
							updatedAt = getDateValue(property.getTextContent());
						}
				}
			}
		}
	}

	/**
	 * @return the fieldNumber
	 */
	public String getFieldNumber() {
		return fieldNumber;
	}

	/**
	 * @return the customFieldId
	 */
	public String getCustomFieldId() {
		return customFieldId;
	}

	/**
	 * @return the projectId
	 */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the createdAt
	 */
	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return the updatedAt
	 */
	public Date getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @param createdAt the createdAt to set
	 */
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * @param updatedAt the updatedAt to set
	 */
	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
	
}
