/*
 * Uploads task attachments to a Veldato repository through the client that the connector's client
 * manager supplies for the repository, and reports that attachment content cannot be fetched.
 * postContent picks a description by whether a comment comes with the upload. It prefers the file
 * name stored in the attachment attribute over the source's own name, then hands the name,
 * description, content type, comment and source stream to the client. Any exception becomes a
 * CoreException built from the repository status, and the monitor is closed in every case.
 */
package com.veldato.mylyn.core;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentHandler;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

public class VeldatoAttachmentHandler extends AbstractTaskAttachmentHandler {

	private VeldatoRepositoryConnector connector;

	public VeldatoAttachmentHandler(VeldatoRepositoryConnector connector) {
		this.connector = connector;
	}
	
	@Override
	public boolean canGetContent(TaskRepository repository, ITask task) {
		return false;
	}

	@Override
	public InputStream getContent(TaskRepository repository, ITask task,
			TaskAttribute attachmentAttribute, IProgressMonitor monitor)
			throws CoreException {
		return null;

	}

	@Override
	public boolean canPostContent(TaskRepository repository, ITask task) {
		return true;
	}

	@Override
	public void postContent(TaskRepository repository, ITask task,
			AbstractTaskAttachmentSource source, String comment,
			TaskAttribute attachmentAttribute, IProgressMonitor monitor)
			throws CoreException {
		// A total of -1 (IProgressMonitor.UNKNOWN) gives an indeterminate progress bar, since the
		// size of the upload is not known here.
		monitor.beginTask("Uploading attachment", -1);
		try {
			String description = "";
			VeldatoClient client = connector.getClientManager().getVeldatoClient(repository);
			String filename = source.getName();
			// Only null selects the ticket wording, so an empty comment string still gets the
			// comment description.
			if (comment != null)
				description = "Attached to Comment number ";
			else
				description = "Attached to the Ticket";
			// The source's name stays in use when there is no attachment attribute or its mapper
			// carries no file name.
			if (attachmentAttribute != null) {
				TaskAttachmentMapper mapper = TaskAttachmentMapper
						.createFrom(attachmentAttribute);
				if (mapper.getFileName() != null) {
					filename = mapper.getFileName();
				}
			}

			String contentType = source.getContentType();
			client.uploadAttachment(task.getTaskId(), filename, description, contentType,
					comment, source.createInputStream(monitor), monitor);

		} catch (Exception e) {
			throw new CoreException(VeldatoCorePlugin.toStatus(e, repository));
		} finally {
			monitor.done();
		}
	}
}
