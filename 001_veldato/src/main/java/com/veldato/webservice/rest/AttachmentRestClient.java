/*
 * Lists, uploads and registers attachments for tickets and comments through the server's REST API.
 * Uploads are sent as a file POST to an .../attachments/upload URI, and the string that the upload
 * request returns is handed back to the caller. The create...UsingKey methods then post a form
 * that ties a key, a filename and a content type to a parent of type Comment or Ticket, at the
 * matching attachments URI.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.AttachmentBean;
import com.veldato.webservice.beans.TicketBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class AttachmentRestClient extends TemplateRestClient {

  public AttachmentRestClient(String serverName,
      VeldatoServiceAuthentication authentication) {
    super(serverName, authentication);
  }

  public List<AttachmentBean> getCommentAttachments(String projectId,
      String ticketId, String commentId) throws IOException {

    // MessageFormat inserts String arguments unchanged and a null one as the text null, so a null
    // comment id yields .../comments/null/attachments. Unlike most URIs in these clients, this one
    // has no .xml suffix.
    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/tickets/{2}/comments/{3}/attachments",
        this.getServerName(), projectId, ticketId, commentId);
    
    Representation rep = this.doRequest(uri, Method.GET);
    return RestClientUtil.getAttachments(rep);
  }

  public String uploadCommentAttachment(File attachment, TicketBean currentTicket, String commentId) throws IOException {
    
    // The project and ticket ids come from the ticket bean, and the comment id comes from the
    // caller.
    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/tickets/{2}/comments/{3}/attachments/upload",
        this.getServerName(), currentTicket.getProjectId(), currentTicket.getTicketId(), commentId);

    return doUploadRequest(attachment, uri, Method.POST);
  }
  
  public String uploadTicketAttachment(File attachment, TicketBean currentTicket) throws IOException {
    
    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/tickets/{2}/attachments/upload",
        this.getServerName(), currentTicket.getProjectId(), currentTicket.getTicketId());

    return doUploadRequest(attachment, uri, Method.POST);
  }

  public void createCommentAttachmentUsingKey(String filename, String attachmentContentType,
      String keyReturnedFromAttachmentUpload, String currentProjectId,
      String currentTicketId, String commentId) throws IOException {
    
    Form params = new Form();
    params.add("attachment[content_type]", attachmentContentType);
    params.add("attachment[filename]", filename);
    // For a comment attachment the parent is the comment, not the ticket; the ticket id appears
    // only in the URI.
    params.add("attachment[parent_id]", commentId);
    params.add("attachment[parent_type]", "Comment");
    params.add("attachment[upload][key]", keyReturnedFromAttachmentUpload);
    params.add("format", "xml");
    
    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/tickets/{2}/comments/{3}/attachments",
        this.getServerName(), currentProjectId, currentTicketId, commentId); 
    
    // The response string from doPostRequest is discarded.
    doPostRequest(params, uri, Method.POST);
  }

  public void createTicketAttachmentUsingKey(String filename, String attachmentContentType,
      String keyReturnedFromAttachmentUpload, String currentProjectId,
      String currentTicketId) throws IOException {
    
    Form params = new Form();
    params.add("attachment[content_type]", attachmentContentType);
    params.add("attachment[filename]", filename);
    // Here the ticket itself is the parent, so its id appears both in the form and in the URI.
    params.add("attachment[parent_id]", currentTicketId);
    params.add("attachment[parent_type]", "Ticket");
    params.add("attachment[upload][key]", keyReturnedFromAttachmentUpload);
    params.add("format", "xml");
    
    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/tickets/{2}/attachments",
        this.getServerName(), currentProjectId, currentTicketId);
    
    doPostRequest(params, uri, Method.POST);
  }
  
}
