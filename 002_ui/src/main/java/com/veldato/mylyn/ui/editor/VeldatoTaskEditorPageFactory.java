/*
 * Tells the Mylyn task editor when and how to add the Veldato page. It accepts tasks of the
 * Veldato connector kind, including new outgoing ones, and builds a VeldatoTaskEditorPage for
 * them. The tab is titled Veldato and has no image, and its priority and conflicting ids set how
 * it sits among other editor page factories.
 */
package com.veldato.mylyn.ui.editor;

import com.veldato.mylyn.core.VeldatoRepositoryConnector;

import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPageFactory;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorInput;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * Page Factory Class for the Veldato Editor
 * 
 */
public class VeldatoTaskEditorPageFactory extends AbstractTaskEditorPageFactory {

	@Override
    public boolean canCreatePageFor(TaskEditorInput input) {
		// Existing tasks are matched by the connector kind stored on the task.
		if (input.getTask().getConnectorKind().equals(VeldatoRepositoryConnector.CONNECTOR_KIND)) {
			return true;
		}
		// be sure to return true for new tasks
		if (TasksUiUtil.isOutgoingNewTask(input.getTask(), VeldatoRepositoryConnector.CONNECTOR_KIND)) {
			return true;
		}
		return false;
	}

	@Override
    public IFormPage createPage(TaskEditor parentEditor) {
		TaskEditorInput input = parentEditor.getTaskEditorInput();
		if (TasksUiUtil.isOutgoingNewTask(input.getTask(), VeldatoRepositoryConnector.CONNECTOR_KIND)) {
			return new VeldatoTaskEditorPage(parentEditor);
		} else {
			return new VeldatoTaskEditorPage(parentEditor);
		}
	}

	@Override
    public String[] getConflictingIds(TaskEditorInput input) {
		if (!input.getTask().getConnectorKind().equals(VeldatoRepositoryConnector.CONNECTOR_KIND)) {
			// For tasks of other kinds the planning page id is listed as conflicting; for Veldato
			// tasks null is returned.
			return new String[] { "org.eclipse.mylyn.tasks.ui.pageFactory.Planning" };
		}
		return null;
	}

	@Override
    public Image getPageImage() {
		return null;
	}

	@Override
    public String getPageText() {
		return "Veldato";
	}

	@Override
    public int getPriority() {
		return 30;
	}

}
