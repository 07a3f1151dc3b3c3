/*
 * Fetches ticket reports as beans: a single report by id, a single report under a project, or
 * every report of a project as a list. Each method builds an .xml GET URI from the server name and
 * hands the response entity to the bean constructor or to RestClientUtil.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.TicketReportBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class TicketReportRestClient extends TemplateRestClient{

	public TicketReportRestClient(String serverName,
			VeldatoServiceAuthentication authentication) {
		super(serverName, authentication);
	}

	public TicketReportBean getTicketReport(String reportId) throws IOException {
		String uri = MessageFormat.format("{0}/api/v1/ticket_reports/{1}.xml", getServerName(), reportId);
		Representation representation = doRequest(uri, Method.GET);
		return new TicketReportBean(representation);
	}
	
	/**
	 * Same as the single-argument form but scoped under the project path. The arguments come in
	 * the order reportId, then projectId, while the URI places the project first.
	 */
	public TicketReportBean getTicketReport(String reportId, String projectId) throws IOException{
		String uri = MessageFormat.format("{0}/api/v1/projects/{1}/ticket_reports/{2}.xml", 
				getServerName(), projectId, reportId);
		Representation representation = doRequest(uri, Method.GET);
		return new TicketReportBean(representation);
	}

	public List<TicketReportBean> getTicketReports(String projectId) throws IOException {
		String uri = MessageFormat.format("{0}/api/v1/projects/{1}/ticket_reports.xml", getServerName(), projectId);
		Representation representation = doRequest(uri, Method.GET);
		return RestClientUtil.getTicketReports(representation);
	}
}
