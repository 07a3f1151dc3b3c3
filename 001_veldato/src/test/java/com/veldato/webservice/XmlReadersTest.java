/*
 * Feeds RestClientUtil and the bean constructors XML shaped like the server's replies, both
 * indented and compact, and checks the values they read. The cases cover projects, report tickets
 * across groups, ticket reports, milestones, components, people, custom field values, time
 * entries, attachment sizes in units, upload keys, and error lists split into field and
 * description. Every document goes through the xml helper as UTF-8 bytes.
 */
package com.veldato.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldato.webservice.beans.AttachmentBean;
import com.veldato.webservice.beans.CommentBean;
import com.veldato.webservice.beans.MilestoneBean;
import com.veldato.webservice.beans.ProjectBean;
import com.veldato.webservice.beans.TicketBean;
import com.veldato.webservice.beans.TicketReportBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.resource.Representation;
import org.junit.Test;

/** The XML readers on documents shaped as the server sends them: indented elements. */
public class XmlReadersTest {

	private static Representation xml(String text) {
		// The text is wrapped as UTF-8 bytes with the application/xml media type, the form in
		// which the readers receive server replies.
		return new Representation(new MediaType("application/xml"), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void projectListAndProjectFields() throws Exception {
		// Indented XML has whitespace text between elements, and the readers must skip it. Account
		// id becomes an Integer, the flags become booleans, and the default report id stays text.
		List<ProjectBean> projects = RestClientUtil.getProjects(xml("<projects>\n  <project>\n    <id>3</id>\n"
				+ "    <title>Alpha</title>\n    <account-id>9</account-id>\n    <enable-time-tracking>true</enable-time-tracking>\n"
				+ "    <ticket-field2-active>true</ticket-field2-active>\n    <ticket-field2-disposition>list</ticket-field2-disposition>\n"
				+ "    <default-ticket-report-id>71</default-ticket-report-id>\n  </project>\n  <project>\n    <id>4</id>\n    <title>Beta</title>\n  </project>\n</projects>\n"));
		assertEquals(2, projects.size());
		ProjectBean alpha = projects.get(0);
		assertEquals("3", alpha.getProjectId());
		assertEquals("Alpha", alpha.getTitle());
		assertEquals(Integer.valueOf(9), alpha.getAccountId());
		assertTrue(alpha.getEnableTimeTracking());
		assertTrue(alpha.getTicketField2Active());
		assertEquals("list", alpha.getTicketField2Disposition());
		assertEquals("71", alpha.getDefaultTicketReport());
		// A project with only an id and a title is still read as a second entry.
		assertEquals("Beta", projects.get(1).getTitle());
	}

	@Test
	public void ticketsOfEveryGroupOfAReport() throws Exception {
		// Tickets from every group come back as one list in document order. The priority keeps its
		// raw text "5".
		List<TicketBean> tickets = RestClientUtil.getTicketsFromTicketReport(xml("<ticket-report>\n  <id>1</id>\n"
				+ "  <groups>\n    <group>\n      <tickets>\n        <ticket>\n          <id>10</id>\n"
				+ "          <summary>First</summary>\n          <priority>5</priority>\n        </ticket>\n"
				+ "      </tickets>\n    </group>\n    <group>\n      <tickets>\n        <ticket>\n"
				+ "          <id>11</id>\n        </ticket>\n      </tickets>\n    </group>\n  </groups>\n</ticket-report>\n"));
		assertEquals(2, tickets.size());
		assertEquals("First", tickets.get(0).getSummary());
		assertEquals("5", tickets.get(0).getPriority());
		assertEquals("11", tickets.get(1).getTicketId());
	}

	@Test
	public void compactXmlKeepsTheFirstElementOfEveryList() throws Exception {
		// Without whitespace between elements, each list still yields all of its entries, and the
		// first one keeps its fields.
		List<ProjectBean> projects = RestClientUtil.getProjects(xml("<projects><project><id>3</id><title>Alpha</title>"
				+ "</project><project><id>4</id></project></projects>"));
		assertEquals(2, projects.size());
		assertEquals("3", projects.get(0).getProjectId());
		List<TicketReportBean> reports = RestClientUtil.getTicketReports(xml("<ticket-reports><ticket-report><id>70</id>"
				+ "</ticket-report><ticket-report><id>71</id></ticket-report></ticket-reports>"));
		assertEquals(2, reports.size());
		assertEquals("70", reports.get(0).getTicketReportId());
		List<MilestoneBean> milestones = RestClientUtil.getMilestones(xml("<milestones><milestone><id>30</id>"
				+ "<title>Beta</title></milestone></milestones>"));
		assertEquals("30", milestones.get(0).getId());
		List<TicketBean> tickets = RestClientUtil.getTicketsFromTicketReport(xml("<ticket-report><groups><group><tickets>"
				+ "<ticket><id>10</id></ticket><ticket><id>11</id></ticket></tickets></group></groups></ticket-report>"));
		assertEquals(2, tickets.size());
		assertEquals("10", tickets.get(0).getTicketId());
		assertEquals("2", RestClientUtil.getCustomFieldValues(xml("<custom-field-values><custom-field-value>"
				+ "<field-number>2</field-number><value>Red</value></custom-field-value></custom-field-values>")).get(0).getFieldNumber());
		assertEquals("8", RestClientUtil.getAttachments(xml("<attachments><attachment><id>8</id></attachment></attachments>"))
				.get(0).getAttachmentId());
	}

	@Test
	public void aReportWithoutAParentIsListed() throws Exception {
		// An empty parent-id element is read as null, not as an empty string.
		List<TicketReportBean> reports = RestClientUtil.getTicketReports(xml("<ticket-reports>\n  <ticket-report>\n"
				+ "    <id>70</id>\n    <parent-id></parent-id>\n  </ticket-report>\n</ticket-reports>\n"));
		assertEquals("70", reports.get(0).getTicketReportId());
		assertNull(reports.get(0).getTicketReportParentId());
	}

	@Test
	public void ticketWithItsCommentsAndAttachments() throws Exception {
		// One ticket document carries nested comments and attachments. "1.5 KB" is read as 1.5 ×
		// 1024 = 1536 bytes. Due-on is a date without a time and is read as local midnight;
		// created-at is read as local date and time.
		TicketBean ticket = new TicketBean(xml("<ticket>\n  <id>10</id>\n  <due-on>2026-12-16</due-on>\n"
				+ "  <created-at>2026-12-01T10:20:30</created-at>\n  <comments>\n    <comment>\n      <id>5</id>\n"
				+ "      <body>Hello</body>\n      <author-id>2</author-id>\n    </comment>\n  </comments>\n"
				+ "  <attachments>\n    <attachment>\n      <id>8</id>\n      <filename>a.txt</filename>\n"
				+ "      <size>1.5 KB</size>\n    </attachment>\n  </attachments>\n</ticket>\n"));
		assertEquals("10", ticket.getTicketId());
		assertEquals("Hello", ticket.getComments().get(0).getBody());
		assertEquals("2", ticket.getComments().get(0).getAuthorId());
		AttachmentBean attachment = ticket.getAttachments().get(0);
		assertEquals("8", attachment.getAttachmentId());
		assertEquals("a.txt", attachment.getFileName());
		assertEquals(Long.valueOf(1536), attachment.getSize());
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-12-16"), ticket.getDueOn());
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 10:20:30"), ticket.getCreatedAt());
	}

	@Test
	public void listReadersOfTheProjectsAttributes() throws Exception {
		assertEquals("M1", RestClientUtil.getMilestones(xml("<milestones>\n  <milestone>\n    <id>1</id>\n"
				+ "    <title>M1</title>\n  </milestone>\n</milestones>\n")).get(0).getTitle());
		// The component's project-id is read as an Integer.
		assertEquals(Integer.valueOf(3), RestClientUtil.getComponents(xml("<components>\n  <component>\n"
				+ "    <id>1</id>\n    <name>UI</name>\n    <project-id>3</project-id>\n  </component>\n</components>\n"))
				.get(0).getProjectId());
		// With only a first name present, the display name is that first name alone.
		assertEquals("Ann", RestClientUtil.getPeople(xml("<people>\n  <person>\n    <id>1</id>\n"
				+ "    <first-name>Ann</first-name>\n  </person>\n</people>\n")).get(0).getDisplayName());
		assertEquals("Red", RestClientUtil.getCustomFieldValues(xml("<custom-field-values>\n  <custom-field-value>\n"
				+ "    <id>4</id>\n    <field-number>2</field-number>\n    <value>Red</value>\n  </custom-field-value>\n"
				+ "</custom-field-values>\n")).get(0).getValue());
		// Hours are read as a Float, so "2.5" becomes 2.5f.
		assertEquals(Float.valueOf(2.5f), RestClientUtil.getTimeEntries(xml("<time-entries>\n  <time-entry>\n"
				+ "    <hours>2.5</hours>\n  </time-entry>\n</time-entries>\n")).get(0).getHours());
	}

	@Test
	public void uploadKeyInCompactAndIndentedXml() throws Exception {
		// The upload key is found in both compact and indented form, and also inside an
		// attachment.
		assertEquals("k1", RestClientUtil.getUploadKey(xml("<upload><key>k1</key></upload>")));
		assertEquals("k2", RestClientUtil.getUploadKey(xml("<upload>\n  <key>k2</key>\n</upload>\n")));
		assertEquals("k3", RestClientUtil.getAttachments(xml("<attachments>\n  <attachment>\n    <upload>\n"
				+ "      <key>k3</key>\n    </upload>\n  </attachment>\n</attachments>\n")).get(0).getAttachmentKey());
		// Text that is not XML, or a null representation, gives null instead of an exception.
		assertNull(RestClientUtil.getUploadKey(xml("not xml")));
		assertNull(RestClientUtil.getUploadKey(null));
	}

	@Test
	public void attachmentSizeUnits() {
		// Units scale by powers of 1024: "2 MB" is 2 × 1024 × 1024 = 2097152 bytes, and "1 GB"
		// needs a long.
		assertEquals(Long.valueOf(512), sized("512 B").getSize());
		assertEquals(Long.valueOf(2 * 1024 * 1024), sized("2 MB").getSize());
		assertEquals(Long.valueOf(1024L * 1024 * 1024), sized("1 GB").getSize());
	}

	private static AttachmentBean sized(String size) {
		try {
			return RestClientUtil.getAttachments(xml("<attachments>\n  <attachment>\n    <size>" + size
					+ "</size>\n  </attachment>\n</attachments>\n")).get(0);
		} catch (java.io.IOException e) {
			// The IOException becomes an AssertionError so the helper can be called inside
			// assertions without a throws clause.
			throw new AssertionError(e);
		}
	}

	@Test
	public void errorsSplitIntoFieldAndDescription() throws Exception {
		// Each error text is cut at its hyphens, and the pieces are taken as field-and-description
		// pairs. "title-is blank" maps title to "is blank". "a-b-c" maps a to b and leaves c with
		// a null description.
		ProjectBean project = new ProjectBean(xml("<errors>\n  <error>title-is blank</error>\n  <error>a-b-c</error>\n</errors>\n"));
		assertEquals("is blank", project.getErrorsMap().get("title"));
		assertEquals("b", project.getErrorsMap().get("a"));
		assertTrue(project.getErrorsMap().containsKey("c"));
		assertNull(project.getErrorsMap().get("c"));
		// Comment replies are read for errors in the same way.
		assertEquals("not found", new CommentBean(xml("<errors>\n  <error>comment-not found</error>\n</errors>\n"))
				.getErrorsMap().get("comment"));
	}
}
