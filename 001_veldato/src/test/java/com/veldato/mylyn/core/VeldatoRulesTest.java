/*
 * Checks the core's rules without the Veldato server: which repository URLs validate accepts, that
 * an https URL makes the person client open a TLS connection, that task URLs and ids convert into
 * each other, and how the attribute mapper stores dates. The TLS check listens on a loopback
 * socket and records only the first byte it receives.
 */
package com.veldato.mylyn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.veldato.webservice.UserPasswordAuthentication;
import com.veldato.webservice.rest.PersonRestClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
		// A URL ending in the project path passes validate; a bare host fails with a fixed
		// message.
		new VeldatoClient(new WebLocation("http://host/api/v1/projects/12", "u", "p")).validate(null);
		try {
			new VeldatoClient(new WebLocation("http://host", "u", "p")).validate(null);
			fail("a URL without a project was accepted");
		} catch (VeldatoPluginException e) {
			assertEquals("Cannot get the Project id from url", e.getMessage());
		}
	}

	@Test
	public void anHttpsServerIsAskedForTheCurrentPersonOverTls() throws Exception {
		// The listener uses the loopback address, a backlog of one and a 10-second accept timeout.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(10000);
			// The one-element array lets the thread report back. -1 means nothing was read, and -2
			// means accepting or reading failed.
			final int[] firstByte = { -1 };
			Thread reader = new Thread(() -> {
				try (Socket socket = listener.accept()) {
					firstByte[0] = socket.getInputStream().read();
					// The listener closes after one byte, so only the opening of the exchange
					// matters. The result of getCurrentPerson is not checked.
					listener.close();
				} catch (IOException e) {
					firstByte[0] = -2;
				}
			});
			reader.start();
			new PersonRestClient("https://127.0.0.1:" + listener.getLocalPort(), new UserPasswordAuthentication("u", "p"))
					.getCurrentPerson("u");
			// Joining before the assert makes sure the byte has been recorded.
			reader.join();
			// 0x16 opens a TLS handshake; a plain request would start with "GET".
			assertEquals(0x16, firstByte[0]);
		}
	}

	@Test
	public void taskUrlGoesToIdAndBack() {
		VeldatoRepositoryConnector connector = new VeldatoRepositoryConnector();
		String taskUrl = connector.getTaskUrl("http://host/api/v1/projects/12", "7");
		assertEquals("http://host/api/v1/projects/12/tickets/7", taskUrl);
		assertEquals("7", connector.getTaskIdFromTaskUrl(taskUrl));
		assertEquals("http://host/api/v1/projects/12", connector.getRepositoryUrlFromTaskUrl(taskUrl));
		// A URL without the ticket path gives a null id.
		assertNull(connector.getTaskIdFromTaskUrl("http://host/other/7"));
	}

	@Test
	public void datesAreStoredAsWholeSeconds() {
		TaskRepository repository = new TaskRepository("veldato", "http://host/api/v1/projects/12");
		VeldatoAttributeMapper mapper = new VeldatoAttributeMapper(repository);
		TaskAttribute attribute = new TaskData(mapper, "veldato", repository.getRepositoryUrl(), "1").getRoot()
				.createAttribute("DUE_ON");
		// 1200000000999 ms is stored as "1200000000" seconds, so the 999 ms are dropped. Reading
		// it back gives 1200000000000 ms.
		mapper.setDateValue(attribute, new Date(1200000000999L));
		assertEquals("1200000000", attribute.getValue());
		assertEquals(new Date(1200000000000L), mapper.getDateValue(attribute));
		// A null date empties the value, and reading an empty value gives null.
		mapper.setDateValue(attribute, null);
		assertNull(mapper.getDateValue(attribute));
	}
}
