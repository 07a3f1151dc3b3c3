package com.veldato.webservice.beans;

import java.io.IOException;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a Component in Veldato.
 */
public class ComponentBean extends TemplateBean {

	/**
	 * The component Id.
	 */
	private String id;

	/**
	 * The name of the component.
	 */
	private String name;

	/**
	 * The id of the project the component is in.
	 */
	private Integer projectId;

	/**
	 * Constructor
	 */
	public ComponentBean() {
	}

	/**
	 * Constructor
	 * 
	 * @param representation
	 * @throws IOException
	 */
	public ComponentBean(final Representation representation) throws IOException {
		// An IOException from reading reaches the caller. Errors in the response are collected
		// only after parsing.
		final SaxRepresentation saxRepresentation = new SaxRepresentation(representation);
		final Node componentNode = saxRepresentation.getNode("component");
		parseComponent(componentNode);
		collectErrors(saxRepresentation);
	}

	/**
	 * Constructor
	 * 
	 * @param componentNode
	 */
	public ComponentBean(final Node componentNode) {
		parseComponent(componentNode);
	}

	/**
	 * Parses the component.
	 * 
	 * @param node
	 *            The node of the xml representing the component.
	 */
	private void parseComponent(final Node node) {
		// A null node leaves every field unset.
		if (node != null) {
			final NodeList componentProperties = node.getChildNodes();

			if (componentProperties != null) {
				for (int i = 0; i < componentProperties.getLength(); i++) {
					// Children are read directly. Whitespace text nodes are named #text and fall
					// through the whole chain.
					final Node property = componentProperties.item(i);
					if (property.getNodeName().equalsIgnoreCase("id")) {
						id = property.getTextContent();
					} else if (property.getNodeName().equalsIgnoreCase("name")) {
						name = property.getTextContent();
					} else if (property.getNodeName().equalsIgnoreCase("project-id")) {
						// project-id must be a plain decimal integer with no surrounding
						// whitespace. Anything else, an empty element included, makes
						// Integer.valueOf throw NumberFormatException out of the constructor.
						projectId = Integer.valueOf(property.getTextContent());
					}
				}
			}
		}
	}

	/**
	 * Returns the id.
	 * 
	 * @return The id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            The id.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            The name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the project id.
	 * 
	 * @return The project id
	 */
	public Integer getProjectId() {
		return projectId;
	}

	/**
	 * Sets the project id.
	 * 
	 * @param projectId
	 *            The project id.
	 */
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}
}
