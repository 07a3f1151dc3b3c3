package com.veldato.webservice.beans;

import java.io.IOException;
import java.util.Date;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class that represents an Attachment.
 */
public class AttachmentBean extends TemplateBean {

	/**
	 * The content type of the attachment.
	 */
	private String contentType;
	/**
	 * The create time and date of the attachment.
	 */
	private Date createdAt;
	/**
	 * The file name of the attachment.
	 */
	private String fileName;
	/**
	 * The id of the attachment.
	 */
	private String attachmentId;
	/**
	 * The Id of the object this attachment is attached to.
	 */
	private String parentId;
	/**
	 * The parent type the attachment is attached to.
	 */
	private String parentType;
	/**
	 * The size of the attachment as text with a unit suffix, for example:
	 * 194.72 MB
	 */
	private String size;
	/**
	 * The last update date and time.
	 */
	private Date updatedAt;
	/**
	 * The attachment upload key, for uploading.
	 */
	private String attachmentKey;

	/**
	 * Default Constructor.
	 */
	public AttachmentBean() {
	}

	/**
	 * Constructor
	 * 
	 * @param representation
	 */
	public AttachmentBean(final Representation representation) throws IOException {
		// An IOException from reading reaches the caller.
		final SaxRepresentation saxRepresentation = new SaxRepresentation(representation);
		final Node attachment = saxRepresentation.getNode("attachment");
		parseAttachment(attachment);

		collectErrors(saxRepresentation);
	}

	/**
	 * Constructor.
	 * 
	 * @param attachment
	 *            The attachment node to be parsed.
	 */
	public AttachmentBean(final Node attachment) {
		parseAttachment(attachment);
	}

	/**
	 * Parse the attachment node.
	 * 
	 * @param attachment
	 *            The attachment node to be parsed.
	 */
	private void parseAttachment(final Node attachment) {
		// A null node leaves every field unset.
		if (attachment != null) {
			final NodeList attachmentProperties = attachment.getChildNodes();

			if (attachmentProperties != null) {
				// Text nodes between the properties are named #text and match no property.
				for (int i = 0; i < attachmentProperties.getLength(); i++) {
					final Node property = attachmentProperties.item(i);

					if ((property != null) && (property.getNodeName() != null)
							&& (property.getTextContent() != null)) {

						// These checks are independent, but a node has one name, so at most one
						// matches. Names compare case-insensitively, and a repeated element
						// overwrites the earlier value.
						if (property.getNodeName().equalsIgnoreCase("content-type")) {
							contentType = property.getTextContent();
						}
						if (property.getNodeName().equalsIgnoreCase("created-at")) {
							createdAt = getDateValue(property.getTextContent());
						}
						if (property.getNodeName().equalsIgnoreCase("filename")) {
							fileName = property.getTextContent();
						}
						if (property.getNodeName().equalsIgnoreCase("id")) {
							attachmentId = property.getTextContent();
						}
						if (property.getNodeName().equalsIgnoreCase("parent-id")) {
							parentId = property.getTextContent();
						}
						if (property.getNodeName().equalsIgnoreCase("size")) {
							size = property.getTextContent();
						}
						if (property.getNodeName().equalsIgnoreCase("parent-type")) {
							parentType = property.getTextContent();
						}
						if (property.getNodeName().equalsIgnoreCase("updated-at")) {
							updatedAt = getDateValue(property.getTextContent());
						}
						if (property.getNodeName().equalsIgnoreCase("upload")) {
							// The first element inside upload is checked; whitespace before it,
							// as in indented XML, is passed over.
							Node keyNode = property.getFirstChild();
							while ((keyNode != null) && (keyNode.getNodeType() != Node.ELEMENT_NODE)) {
								keyNode = keyNode.getNextSibling();
							}

							if ((keyNode != null) && (keyNode.getNodeName() != null)
									&& keyNode.getNodeName().equalsIgnoreCase("key")) {
								attachmentKey = keyNode.getTextContent();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return the createdAt
	 */
	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the attachmentId
	 */
	public String getAttachmentId() {
		return attachmentId;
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
	 * @return The size of the attachment in bytes.
	 */
	public Long getSize() {
		// The size is set only by parsing and has no setter, so call this only on a bean that had
		// a size element. The unit suffix is case-sensitive. The space before it is kept, and
		// Float.valueOf trims it. For example, "194.72 MB" gives 204178720, because 194.72 is
		// first rounded to a float.
		if (size.endsWith("KB")) {
			return (long) (Float.valueOf(size.substring(0, size.length() - 2)) * 1024);
		} else if (size.endsWith("MB")) {
			return (long) (Float.valueOf(size.substring(0, size.length() - 2)) * 1024 * 1024);
		} else if (size.endsWith("GB")) {
			return (long) (Float.valueOf(size.substring(0, size.length() - 2)) * 1024 * 1024
					* 1024);
		}
		// Without KB, MB or GB, the last character is dropped as the unit, so "512 B" gives 512.
		return (long) (Float.valueOf(size.substring(0, size.length() - 1)) * 1);
	}

	/**
	 * @return The attachment upload key.
	 */
	public String getAttachmentKey() {
		return attachmentKey;
	}

	/**
	 * @param contentType
	 *            the contentType to set
	 */
	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @param createdAt
	 *            the createdAt to set
	 */
	public void setCreatedAt(final Date createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param attachmentId
	 *            the attachmentId to set
	 */
	public void setAttachmentId(final String attachmentId) {
		this.attachmentId = attachmentId;
	}

	/**
	 * @param parentId
	 *            the parentId to set
	 */
	public void setParentId(final String parentId) {
		this.parentId = parentId;
	}

	/**
	 * @param parentType
	 *            the parentType to set
	 */
	public void setParentType(final String parentType) {
		this.parentType = parentType;
	}

	/**
	 * @param updatedAt
	 *            the updatedAt to set
	 */
	public void setUpdatedAt(final Date updatedAt) {
		this.updatedAt = updatedAt;
	}
}
