package com.veldato.webservice.beans;

import java.io.IOException;
import java.util.Date;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class that represents a Comment.
 */
public class CommentBean extends TemplateBean {

	/**
	 * The id of the comment
	 */
	private String id;

	/**
	 * The id of the author of the comment
	 */
	private String authorId;

	/**
	 * The body of the Comment
	 */
	private String body;

	/**
	 * The date and time it was created
	 */
	private Date createdAt;

	/**
	 * The id of the parent.
	 */
	private String parentId;

	/**
	 * The parent type.
	 */
	private String parentType;

	/**
	 * The date and time the comment was updated.
	 */
	private Date updatedAt;

	/**
	 * Leaves every field null; fill them through the setters.
	 */
	public CommentBean() {
	}

	/**
	 * An IOException from reading reaches the caller. Errors in the response are collected after
	 * the fields are parsed.
	 */
	public CommentBean(Representation representation) throws IOException {
		SaxRepresentation saxRepresentation = new SaxRepresentation(representation);
		Node comment = saxRepresentation.getNode("comment");
		parseComment(comment);
		collectErrors(saxRepresentation);
	}

	public CommentBean(Node node) {
		parseComment(node);
	}

	/**
	 * A null node, as in a response without a comment element, leaves every field null.
	 */
	private void parseComment(Node node) {
		if (node == null) {
			return;
		}
		NodeList commentProperties = node.getChildNodes();

		// Children are read directly, not through their next sibling. Whitespace text nodes are
		// named #text and match no property.
		int length;

		if (commentProperties != null) {
			length = commentProperties.getLength();

			for (int i = 0; i < length; i++) {
				Node property = commentProperties.item(i);

				if ((property != null) && (property.getNodeName() != null)
						&& (property.getTextContent() != null)) {

					// These checks are independent, and a repeated element overwrites the earlier
					// value.
					if (property.getNodeName().equalsIgnoreCase("id")) {
						id = property.getTextContent();
					}
					if (property.getNodeName().equalsIgnoreCase("author-id")) {
						authorId = property.getTextContent();
					}
					if (property.getNodeName().equalsIgnoreCase("body")) {
						body = property.getTextContent();
					}

					// Dates go through getDateValue, while id and body stay as plain text.
					if (property.getNodeName().equalsIgnoreCase("created-at")) {
						createdAt = getDateValue(property.getTextContent());
					}

					if (property.getNodeName().equalsIgnoreCase("parent-id")) {
						parentId = property.getTextContent();
					}
					if (property.getNodeName().equalsIgnoreCase("parent-type")) {
						parentType = property.getTextContent();
					}
					if (property.getNodeName().equalsIgnoreCase("updated-at")) {
						updatedAt = getDateValue(property.getTextContent());
					}
				}
			}
		}
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the authorId
	 */
	public String getAuthorId() {
		return authorId;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @return the createdAt
	 */
	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return the parentId
	 */
	public String getParentId() {
		return parentId;
	}

	/**
	 * @return the parentType
	 */
	public String getParentType() {
		return parentType;
	}

	/**
	 * @return the updatedAt
	 */
	public Date getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param authorId
	 *            the authorId to set
	 */
	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	/**
	 * @param body
	 *            the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * @param createdAt
	 *            the createdAt to set
	 */
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * @param parentId
	 *            the parentId to set
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * @param parentType
	 *            the parentType to set
	 */
	public void setParentType(String parentType) {
		this.parentType = parentType;
	}

	/**
	 * @param updatedAt
	 *            the updatedAt to set
	 */
	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

}
