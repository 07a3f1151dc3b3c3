/*
 * Holds one time entry read from a time-entry XML element. Hours are converted to a Float, and the
 * three dates become Date objects through getDueOnDateValue and getDateValue from the superclass
 * chain. Both constructors feed one parser. Only date, hours, description, person id and ticket id
 * have setters, so the id and the two timestamps come only from parsed XML.
 */
package com.veldato.webservice.beans;

import java.io.IOException;
import java.util.Date;

import org.restlet.resource.Representation;
import org.restlet.resource.SaxRepresentation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimeEntryBean extends TemplateBean {

  private Date createdAt;
  private Date date;
  private Date updatedAt;
  private Float hours;
  private String description;
  private String timeEntryId;
  private String personId;
  private String ticketId;
  
  public TimeEntryBean(Representation rep) throws IOException {
    super();
    SaxRepresentation saxRep = new SaxRepresentation(rep);
    // The element is found by the name time-entry; a null result leaves every field null.
    Node timeEntry = saxRep.getNode("time-entry");
    parseTimeEntry(timeEntry);
  }
  
  public TimeEntryBean(Node timeEntry) {
    parseTimeEntry(timeEntry);
  }
  
  private void parseTimeEntry(Node timeEntry) {
    if (timeEntry != null) {
      NodeList timeEntryProperties = timeEntry.getChildNodes();
      if (timeEntryProperties != null) {
        for (int i = 0; i < timeEntryProperties.getLength(); i++) {
          Node property = timeEntryProperties.item(i);
          // Names are matched ignoring case, and an element that appears twice overwrites the
          // earlier value. Other children, such as whitespace text nodes named #text, fall through
          // every branch.
          if (property.getNodeName().equalsIgnoreCase("id")) {
            this.timeEntryId = property.getTextContent();
          } else if (property.getNodeName().equalsIgnoreCase("description")) {
            this.description = property.getTextContent();
          } else if (property.getNodeName().equalsIgnoreCase("hours")) {
            // Float.valueOf trims surrounding whitespace, so " 1.5 " gives 1.5. Text that is not a
            // number, an empty element included, throws NumberFormatException out of the
            // constructor.
            this.hours = Float.valueOf(property.getTextContent());
          } else if (property.getNodeName().equalsIgnoreCase("person-id")) {
            this.personId = property.getTextContent();
          } else if (property.getNodeName().equalsIgnoreCase("ticket-id")) {
            this.ticketId = property.getTextContent();
          } else if (property.getNodeName().equalsIgnoreCase("date")) {
            // The date element goes through getDueOnDateValue, while created-at and updated-at
            // below use getDateValue, so the two kinds of date can be parsed differently.
            this.date = getDueOnDateValue(property.getTextContent());
          } else if (property.getNodeName().equalsIgnoreCase("created-at")) {
            this.createdAt = getDateValue(property.getTextContent());
          } else if (property.getNodeName().equalsIgnoreCase("updated-at")) {
            this.updatedAt = getDateValue(property.getTextContent());
          }
        }
      }
    }
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public Date getDate() {
    return date;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public Float getHours() {
    return hours;
  }

  public String getDescription() {
    return description;
  }

  public String getTimeEntryId() {
    return timeEntryId;
  }

  public String getPersonId() {
    return personId;
  }

  public String getTicketId() {
    return ticketId;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setHours(Float hours) {
    this.hours = hours;
  }

  public void setDescription(String description) {
    this.description = description;
  }
  
  public void setPersonId(String personId) {
    this.personId = personId;
  }

  public void setTicketId(String ticketId) {
    this.ticketId = ticketId;
  }

}
