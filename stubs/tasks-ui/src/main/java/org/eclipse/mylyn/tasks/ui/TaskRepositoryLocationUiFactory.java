/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;

/** The location factory the UI hands to connectors; here the plain one of tasks core. */
public class TaskRepositoryLocationUiFactory extends TaskRepositoryLocationFactory {
}
