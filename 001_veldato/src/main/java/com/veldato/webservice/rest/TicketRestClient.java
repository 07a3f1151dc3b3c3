/*
 * Reads, updates and creates tickets through the REST base class. Reads issue GETs whose entities
 * become TicketBean objects, and a single-ticket read asks for comments and attachments as well.
 * Updates and creations copy a TicketBean's fields into a Form keyed as ticket[...] and send it
 * with PUT or POST. An update then re-reads the ticket, and a creation returns the id the server
 * assigned.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.TicketBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class TicketRestClient extends TemplateRestClient {

	public TicketRestClient(String serverName, VeldatoServiceAuthentication authentication){
		super(serverName, authentication);
	}
	
	public TicketBean getTicketById(String projectId, String ticketId) throws IOException{

		// The query string asks the server to include comments and attachments in the
		// single-ticket XML.
		String uri = MessageFormat.format("{0}/api/v1/projects/{1}/tickets/{2}.xml?comments=true&attachments=true", 
				getServerName(), projectId, ticketId);
		Representation representation = doRequest(uri, Method.GET);
		return new TicketBean(representation);
	}
	
	public List<TicketBean> getTicketsByReport(String projectId, String reportId) throws IOException{
		String uri = MessageFormat.format("{0}/api/v1/projects/{1}/ticket_reports/{2}/generate.xml", 
				getServerName(), projectId, reportId);
		Representation representation = doRequest(uri, Method.GET);
		return RestClientUtil.getTicketsFromTicketReport(representation);
	}
	
	/**
	 * Sends a PUT to the bean's own project and ticket id and ignores the returned status text. It
	 * then fetches the ticket again so the caller sees the stored state, and that follow-up GET
	 * uses the projectId argument, not the bean's project id. Each Boolean flag is unboxed, so a
	 * null flag throws NullPointerException.
	 */
	public TicketBean updateTicket(String projectId, TicketBean ticketBean, Boolean isNewCustom1, String newCustom1, 
					Boolean isNewCustom2, String newCustom2,
					Boolean isNewCustom3, String newCustom3) throws IOException{
		Form ticketBeanForm = new Form();
		ticketBeanForm.add("ticket[assignee_id]", ticketBean.getAssigneeId());
		ticketBeanForm.add("ticket[description]", ticketBean.getDescription());
		ticketBeanForm.add("ticket[due_on]", String.valueOf(ticketBean.getDueOn()));
		ticketBeanForm.add("ticket[hours_estimate_current]", ticketBean.getHoursEstimateCurrent());
		ticketBeanForm.add("ticket[hours_estimate_initial]", ticketBean.getHoursEstimateInitial());
		ticketBeanForm.add("ticket[milestone_id]", ticketBean.getMilestoneId());
		ticketBeanForm.add("ticket[priority]", ticketBean.getPriority());
		ticketBeanForm.add("ticket[project_id]", ticketBean.getProjectId());
		// Resolution is sent only when the status is exactly resolved, and a null status throws
		// here.
		if(ticketBean.getStatus().equals("resolved"))
			ticketBeanForm.add("ticket[resolution]", ticketBean.getResolution());
		ticketBeanForm.add("ticket[status]", ticketBean.getStatus());
		ticketBeanForm.add("ticket[summary]", ticketBean.getSummary());
		// For each custom field the flag chooses one of two fields, never both. True sends a new
		// free-text value under fieldN_value, and false keeps the bean's existing choice under
		// fieldN_value_id.
		if(isNewCustom1)
			ticketBeanForm.add("ticket[field1_value]", newCustom1);
		else
			ticketBeanForm.add("ticket[field1_value_id]", ticketBean.getField1ValueId());
		if(isNewCustom2)
			ticketBeanForm.add("ticket[field2_value]", newCustom2);
		else
			ticketBeanForm.add("ticket[field2_value_id]", ticketBean.getField2ValueId());
		if(isNewCustom3)
			ticketBeanForm.add("ticket[field3_value]", newCustom3);
		else
			ticketBeanForm.add("ticket[field3_value_id]", ticketBean.getField3ValueId());
		// Asks the server to answer in XML, since this URI carries no .xml suffix.
		ticketBeanForm.add("format", "xml");
		String uri = MessageFormat.format("{0}/api/v1/projects/{1}/tickets/{2}", 
				getServerName(), ticketBean.getProjectId(), ticketBean.getTicketId());

		this.doPutRequest(ticketBeanForm, uri, Method.PUT);
		
		return this.getTicketById(projectId, ticketBean.getTicketId());
	}
	
	/**
	 * Unlike an update, the form omits the current hours estimate and the resolution. Returns the
	 * new ticket id taken from the redirect on status 201, or null on any other status.
	 */
	public String createTicket(TicketBean ticketBean, Boolean isNewCustom1, String newCustom1, 
			Boolean isNewCustom2, String newCustom2,
			Boolean isNewCustom3, String newCustom3) throws IOException{
		Form ticketBeanForm = new Form();
		ticketBeanForm.add("ticket[assignee_id]", ticketBean.getAssigneeId());
		ticketBeanForm.add("ticket[description]", ticketBean.getDescription());
		ticketBeanForm.add("ticket[due_on]", String.valueOf(ticketBean.getDueOn()));
		ticketBeanForm.add("ticket[hours_estimate_initial]", ticketBean.getHoursEstimateInitial());
		ticketBeanForm.add("ticket[milestone_id]", ticketBean.getMilestoneId());
		ticketBeanForm.add("ticket[priority]", ticketBean.getPriority());
		ticketBeanForm.add("ticket[project_id]", ticketBean.getProjectId());
		ticketBeanForm.add("ticket[status]", ticketBean.getStatus());
		ticketBeanForm.add("ticket[summary]", ticketBean.getSummary());
		if(isNewCustom1)
			ticketBeanForm.add("ticket[field1_value]", newCustom1);
		else
			ticketBeanForm.add("ticket[field1_value_id]", ticketBean.getField1ValueId());
		if(isNewCustom2)
			ticketBeanForm.add("ticket[field2_value]", newCustom2);
		else
			ticketBeanForm.add("ticket[field2_value_id]", ticketBean.getField2ValueId());
		if(isNewCustom3)
			ticketBeanForm.add("ticket[field3_value]", newCustom3);
		else
			ticketBeanForm.add("ticket[field3_value_id]", ticketBean.getField3ValueId());
		ticketBeanForm.add("format", "xml");
		String uri = MessageFormat.format("{0}/api/v1/projects/{1}/tickets", 
				getServerName(), ticketBean.getProjectId());

		return this.doPostRequest(ticketBeanForm, uri, Method.POST);
	}

}
