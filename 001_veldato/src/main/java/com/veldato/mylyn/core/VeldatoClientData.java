package com.veldato.mylyn.core;

import com.veldato.webservice.beans.ComponentBean;
import com.veldato.webservice.beans.CustomFieldValueBean;
import com.veldato.webservice.beans.MilestoneBean;
import com.veldato.webservice.beans.PersonBean;
import com.veldato.webservice.beans.ProjectBean;
import com.veldato.webservice.beans.SeverityBean;
import com.veldato.webservice.beans.VersionBean;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache of one VeldatoClient. The maps are keyed by the server's ids and stay null until
 * loaded, except the people maps, which exist from the start. A lastUpdate of 0 means the
 * attributes have never been fully loaded.
 */
public class VeldatoClientData {

	ProjectBean currentProject;

	Map<String, CustomFieldValueBean> customField1Values;
	Map<String, CustomFieldValueBean> customField2Values;
	Map<String, CustomFieldValueBean> customField3Values;
	String[] customFieldIds;

	Map<String, MilestoneBean> milestones;
	Map<String, ComponentBean> components;
	Map<String, SeverityBean> severities;
	Map<String, VersionBean> versions;
	Map<String, PersonBean> projectPeople;

	Map<String, PersonBean> people = new HashMap<String, PersonBean>();
	Map<String, PersonBean> peopleByUsername = new HashMap<String, PersonBean>();

	long lastUpdate = 0;
}
