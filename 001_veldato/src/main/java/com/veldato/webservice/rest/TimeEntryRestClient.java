/*
 * Adds time entries to a ticket and totals the hours already booked on it, both through the same
 * project ticket time_entries URI.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.TimeEntryBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class TimeEntryRestClient extends TemplateRestClient {

	public TimeEntryRestClient(String serverName,
			VeldatoServiceAuthentication authentication) {
		super(serverName, authentication);
	}
	
	/**
	 * This method will create a new time entry in a system.
	 * @param newHoursWorked The additional hours worked to the previous hours worked
	 */
	public void createTimeEntry(String projectId, String ticketNumber, String newHoursWorked,
			String newTaskPerformed, String newTimeEntryDate) throws IOException{

		// The ticket number goes both into the form and into the URI path. The POST result,
		// including any created id, is discarded, so a failed create shows only in the log.
		Form timeEntryForm = new Form();
		timeEntryForm.add("time_entry[date]", newTimeEntryDate);
		timeEntryForm.add("time_entry[ticket_id]", ticketNumber);
		timeEntryForm.add("time_entry[description]", newTaskPerformed);
		timeEntryForm.add("time_entry[hours]", newHoursWorked);
		timeEntryForm.add("format", "xml");
		String uri = MessageFormat.format("{0}/api/v1/projects/{1}/tickets/{2}/time_entries", 
				getServerName(), projectId, ticketNumber);
		doPostRequest(timeEntryForm, uri, Method.POST);
	}
	
	public String getTotalHoursWorked(String projectId, String ticketNumber) throws IOException{
		String uri = MessageFormat.format("{0}/api/v1/projects/{1}/tickets/{2}/time_entries", 
				getServerName(), projectId, ticketNumber);
		// This GET URI has no .xml suffix, unlike the URIs of the other readers.
		Representation timeEntriesRepresentation = doRequest(uri, Method.GET);
		List<TimeEntryBean> timeEntries = RestClientUtil.getTimeEntries(timeEntriesRepresentation);
		// Sums the hours of every entry as a Float. For entries of 1.5 and 2.25 the result is
		// 3.75, and with no entries it returns 0.0.
		Float totalWorkedHoursFloat = new Float(0);
		for(TimeEntryBean timeEntry : timeEntries){
			totalWorkedHoursFloat += timeEntry.getHours();
		}
		return String.valueOf(totalWorkedHoursFloat);
	}
}
