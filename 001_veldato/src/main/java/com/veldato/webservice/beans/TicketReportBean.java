/*
 * Holds one ticket report read from XML: the child elements of a ticket-report element are copied
 * into fields by parseTicketReport, which both parsing constructors share. The Representation
 * constructor parses a whole response and then calls collectErrors on the same SaxRepresentation.
 * The Node constructor reads an element the caller has already located and collects no errors. The
 * no-argument constructor and the setters let callers fill a report without XML.
 */
package com.veldato.webservice.beans;

import java.io.IOException;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TicketReportBean extends TemplateBean {

  private String conditionsString;
  private String fieldsString;
  private String groupBy;
  private String ticketReportParentType;
  private String sortBy;
  private String sortDirection;
  private String ticketReportTitle;
  private String ticketReportCreatedAt;
  private String ticketReportUpdatedAt;
  private String ticketReportId;
  /**
   * This is the only field that is not a String. Every other value, including the report id and
   * the two timestamps, is kept as the raw element text.
   */
  private Integer ticketReportParentId;
  
  /**
   * Leaves every field null until the setters are called.
   */
  public TicketReportBean() {
    super();
  }
  
  /**
   * The element is looked up by the name ticket-report. If getNode returns null, parseTicketReport
   * leaves all fields null and only collectErrors does any work.
   */
  public TicketReportBean(Representation rep) throws IOException {
    SaxRepresentation saxRep = new SaxRepresentation(rep);
    Node ticketReport = saxRep.getNode("ticket-report");
    parseTicketReport(ticketReport);
    collectErrors(saxRep);
  }
  
  public TicketReportBean(Node ticketReport) {
    parseTicketReport(ticketReport);
  }
  
  private void parseTicketReport(Node ticketReport) {
    // A null element or a null child list is not an error: the method returns with the fields as
    // they were.
    if (ticketReport != null) {
      NodeList ticketReportProperties = ticketReport.getChildNodes();
      if (ticketReportProperties != null) {
        // The children include text nodes for the whitespace between elements. Their node name is
        // #text, which matches no branch, so they are skipped. Names are compared ignoring case,
        // so <Title> also fills the title. When an element repeats, the last one read wins.
        for (int i = 0; i < ticketReportProperties.getLength(); i++) {
          Node property = ticketReportProperties.item(i);
          if (property != null && property.getNodeName() != null) {
            if (property.getNodeName().equalsIgnoreCase("conditions-string")) {
              // getTextContent joins the text of all descendants. An empty <conditions-string/>
              // therefore gives an empty string, while an absent element leaves the field null.
              this.conditionsString = property.getTextContent();
            } else if (property.getNodeName().equalsIgnoreCase("fields-string")) {
              this.fieldsString = property.getTextContent();
            } else if (property.getNodeName().equalsIgnoreCase("group-by")) {
              this.groupBy = property.getTextContent();
            } else if (property.getNodeName().equalsIgnoreCase("parent-type")) {
              this.ticketReportParentType = property.getTextContent();
            } else if (property.getNodeName().equalsIgnoreCase("sort-by")) {
              this.sortBy = property.getTextContent();
            } else if (property.getNodeName().equalsIgnoreCase("sort-direction")) {
              this.sortDirection = property.getTextContent();
            } else if (property.getNodeName().equalsIgnoreCase("title")) {
              this.ticketReportTitle = property.getTextContent();
            } else if (property.getNodeName().equalsIgnoreCase("created-at")) {
              this.ticketReportCreatedAt = property.getTextContent();
            } else if (property.getNodeName().equalsIgnoreCase("updated-at")) {
              this.ticketReportUpdatedAt = property.getTextContent();
            } else if (property.getNodeName().equalsIgnoreCase("id")) {
              // The id stays a String here, while parent-id below is converted to an Integer.
              this.ticketReportId = property.getTextContent();
            } else if (property.getNodeName().equalsIgnoreCase("parent-id")) {
              // Text that is not a plain base-10 integer, such as the empty element of a report
              // without a parent, leaves the parent id null.
              this.ticketReportParentId = getInteger(property.getTextContent());
            }
          }
        }
      }
    }
  }
  
  public String getConditionsString() {
    return conditionsString;
  }

  public String getFieldsString() {
    return fieldsString;
  }

  public String getGroupBy() {
    return groupBy;
  }

  public String getTicketReportParentType() {
    return ticketReportParentType;
  }

  public String getSortBy() {
    return sortBy;
  }

  public String getSortDirection() {
    return sortDirection;
  }

  public String getTicketReportTitle() {
    return ticketReportTitle;
  }

  public String getTicketReportCreatedAt() {
    return ticketReportCreatedAt;
  }

  public String getTicketReportUpdatedAt() {
    return ticketReportUpdatedAt;
  }

  public String getTicketReportId() {
    return ticketReportId;
  }
  
  public Integer getTicketReportParentId() {
    return ticketReportParentId;
  }
  
  public void setConditionsString(String conditionsString) {
    this.conditionsString = conditionsString;
  }

  public void setFieldsString(String fieldsString) {
    this.fieldsString = fieldsString;
  }

  public void setGroupBy(String groupBy) {
    this.groupBy = groupBy;
  }

  public void setTicketReportParentType(String ticketReportParentType) {
    this.ticketReportParentType = ticketReportParentType;
  }

  public void setSortBy(String sortBy) {
    this.sortBy = sortBy;
  }

  public void setSortDirection(String sortDirection) {
    this.sortDirection = sortDirection;
  }

  public void setTicketReportTitle(String ticketReportTitle) {
    this.ticketReportTitle = ticketReportTitle;
  }

  public void setTicketReportCreatedAt(String ticketReportCreatedAt) {
    this.ticketReportCreatedAt = ticketReportCreatedAt;
  }

  public void setTicketReportUpdatedAt(String ticketReportUpdatedAt) {
    this.ticketReportUpdatedAt = ticketReportUpdatedAt;
  }
  
  public void setTicketReportId(String ticketReportId) {
    this.ticketReportId = ticketReportId;
  }
  
  public void setTicketReportParentId(Integer ticketReportParentId) {
    this.ticketReportParentId = ticketReportParentId;
  }

}
