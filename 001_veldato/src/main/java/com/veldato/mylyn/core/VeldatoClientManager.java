package com.veldato.mylyn.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.IRepositoryListener;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;

/**
 * Keeps one VeldatoClient, with its cache, per repository URL. A repository that is removed or
 * whose settings or URL change loses its client, so the next call uses the new settings.
 */
public class VeldatoClientManager implements IRepositoryListener {

	private final Map<String, VeldatoClient> clientByUrl = new HashMap<String, VeldatoClient>();

	private TaskRepositoryLocationFactory taskRepositoryLocationFactory = new TaskRepositoryLocationFactory();

	public synchronized VeldatoClient getVeldatoClient(TaskRepository repository) {
		VeldatoClient client = clientByUrl.get(repository.getRepositoryUrl());
		if (client == null) {
			client = VeldatoClientFactory.createClient(taskRepositoryLocationFactory.createWebLocation(repository));
			client.setData(new VeldatoClientData());
			clientByUrl.put(repository.getRepositoryUrl(), client);
		}
		return client;
	}

	public TaskRepositoryLocationFactory getTaskRepositoryLocationFactory() {
		return taskRepositoryLocationFactory;
	}

	public void setTaskRepositoryLocationFactory(TaskRepositoryLocationFactory taskRepositoryLocationFactory) {
		this.taskRepositoryLocationFactory = taskRepositoryLocationFactory;
	}

	public void repositoryAdded(TaskRepository repository) {
		// The client is made when it is first asked for.
	}

	public synchronized void repositoryRemoved(TaskRepository repository) {
		clientByUrl.remove(repository.getRepositoryUrl());
	}

	public synchronized void repositorySettingsChanged(TaskRepository repository) {
		clientByUrl.remove(repository.getRepositoryUrl());
	}

	public synchronized void repositoryUrlChanged(TaskRepository repository, String oldUrl) {
		clientByUrl.remove(oldUrl);
	}
}
