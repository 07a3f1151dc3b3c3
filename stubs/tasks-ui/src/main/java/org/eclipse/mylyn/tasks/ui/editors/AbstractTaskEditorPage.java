/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.ui.forms.editor.FormPage;

/** The page of a task editor that shows the task's data, with the connector kind as its id. */
public abstract class AbstractTaskEditorPage extends FormPage {

	public AbstractTaskEditorPage(TaskEditor editor, String connectorKind) {
		super(editor, connectorKind, "Task");
	}

	/** This page has no private section. */
	public void setNeedsPrivateSection(boolean needsPrivateSection) {
	}

	/** This page has no add-to-category action. */
	public void setNeedsAddToCategory(boolean needsAddToCategory) {
	}
}
