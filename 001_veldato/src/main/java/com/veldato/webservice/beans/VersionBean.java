/*
 * Holds one version read from a version XML element and keeps all five properties, timestamps
 * included, as raw element text with no conversion. Both parsing constructors share parseVersion,
 * and the Representation one also calls collectErrors on its SaxRepresentation afterwards. The
 * no-argument constructor and the setters build a version without XML.
 */
package com.veldato.webservice.beans;

import java.io.IOException;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VersionBean extends TemplateBean {

  private String createdAt;
  private String id;
  private String name;
  private String projectId;
  private String updatedAt;
  
  public VersionBean() {
    super();
  }
  
  public VersionBean(Representation rep) throws IOException {
    SaxRepresentation saxRep = new SaxRepresentation(rep);
    // If no version element is found, parseVersion receives null and leaves all fields null before
    // errors are collected.
    Node version = saxRep.getNode("version");
    parseVersion(version);
    this.collectErrors(saxRep);
  }
  
  public VersionBean(Node version) {
    parseVersion(version);
  }
  
  private void parseVersion(Node version) {
    if (version != null) {
      NodeList versionProperties = version.getChildNodes();
      if (versionProperties != null) {
        for (int i = 0; i < versionProperties.getLength(); i++) {
          Node property = versionProperties.item(i);
          // Matching ignores case, and the last of any repeated elements wins. Children with other
          // names, including whitespace text nodes, are skipped.
          if (property.getNodeName().equalsIgnoreCase("created-at")) {
            // getTextContent gives an empty string for an empty element, so an empty field differs
            // from a missing one, which stays null.
            this.createdAt = property.getTextContent();
          } else if (property.getNodeName().equalsIgnoreCase("id")) {
            this.id = property.getTextContent();
          } else if (property.getNodeName().equalsIgnoreCase("name")) {
            this.name = property.getTextContent();
          } else if (property.getNodeName().equalsIgnoreCase("project-id")) {
            this.projectId = property.getTextContent();
          } else if (property.getNodeName().equalsIgnoreCase("updated-at")) {
            this.updatedAt = property.getTextContent();
          }
        }
      }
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
