package com.veldato.mylyn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Date;

import org.eclipse.mylyn.commons.net.WebLocation;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.junit.Test;

/** The rules the core rests on, without a server. */
public class VeldatoRulesTest {

	@Test
	public void validateNeedsTheProjectPathInTheUrl() throws Exception {
		new VeldatoClient(new WebLocation("http://host/api/v1/projects/12", "u", "p")).validate(null);
		try {
			new VeldatoClient(new WebLocation("http://host", "u", "p")).validate(null);
			fail("a URL without a project was accepted");
		} catch (VeldatoPluginException e) {
			assertEquals("Cannot get the Project id from url", e.getMessage());
		}
	}

	@Test
	public void taskUrlGoesToIdAndBack() {
		VeldatoRepositoryConnector connector = new VeldatoRepositoryConnector();
		String taskUrl = connector.getTaskUrl("http://host/api/v1/projects/12", "7");
		assertEquals("http://host/api/v1/projects/12/tickets/7", taskUrl);
		assertEquals("7", connector.getTaskIdFromTaskUrl(taskUrl));
		assertEquals("http://host/api/v1/projects/12", connector.getRepositoryUrlFromTaskUrl(taskUrl));
		assertNull(connector.getTaskIdFromTaskUrl("http://host/other/7"));
	}

	@Test
	public void datesAreStoredAsWholeSeconds() {
		TaskRepository repository = new TaskRepository("veldato", "http://host/api/v1/projects/12");
		VeldatoAttributeMapper mapper = new VeldatoAttributeMapper(repository);
		TaskAttribute attribute = new TaskData(mapper, "veldato", repository.getRepositoryUrl(), "1").getRoot()
				.createAttribute("DUE_ON");
		mapper.setDateValue(attribute, new Date(1200000000999L));
		assertEquals("1200000000", attribute.getValue());
		assertEquals(new Date(1200000000000L), mapper.getDateValue(attribute));
		mapper.setDateValue(attribute, null);
		assertNull(mapper.getDateValue(attribute));
	}
}
