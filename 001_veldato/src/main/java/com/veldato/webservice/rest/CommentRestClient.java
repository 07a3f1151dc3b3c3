/*
 * Reads, creates and fetches comments on tickets. getTicketComments hands the XML list to
 * RestClientUtil. createComment posts a form and returns the response string of the request.
 * getCommentById builds a single CommentBean from the XML of one comment.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.CommentBean;
import com.veldato.webservice.beans.TicketBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class CommentRestClient extends TemplateRestClient {

  public CommentRestClient(String serverName,
      VeldatoServiceAuthentication authentication) {
    super(serverName, authentication);
  }

  public List<CommentBean> getTicketComments(String projectId, String ticketId)
      throws IOException {
    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/tickets/{2}/comments.xml",
        this.getServerName(), projectId, ticketId);
    Representation rep = this.doRequest(uri, Method.GET);
    return RestClientUtil.getCommentsFromTicket(rep);
  }

  public String createComment(TicketBean ticket, String newComment,
      String authorId) throws IOException {
    Form parameters = new Form();
    parameters.add("comment[body]", newComment);
    // The parent type is fixed to Ticket, so this method creates comments only on tickets; the
    // ticket id goes in both the form and the URI.
    parameters.add("comment[parent_type]", "Ticket");
    parameters.add("comment[parent_id]", ticket.getTicketId());
    parameters.add("comment[author_id]", authorId);
    // format=xml is sent as a form field, while the URI itself has no .xml suffix.
    parameters.add("format", "xml");

    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/tickets/{2}/comments",
        this.getServerName(), ticket.getProjectId(), ticket.getTicketId());

    return this.doPostRequest(parameters, uri, Method.POST);
  }

  public CommentBean getCommentById(String currentProjectId, String ticketId,
      String newCommentId) throws IOException {
    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/tickets/{2}/comments/{3}.xml",
        this.getServerName(), currentProjectId, ticketId, newCommentId);
    Representation rep = this.doRequest(uri, Method.GET);
    // The comment XML is parsed inside the CommentBean constructor.
    return new CommentBean(rep);
  }

}
