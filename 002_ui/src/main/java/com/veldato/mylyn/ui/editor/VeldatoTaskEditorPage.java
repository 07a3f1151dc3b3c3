/*
 * Supplies the Veldato task editor page, bound to the connector kind, with the private section and
 * the add-to-category option turned off.
 */
package com.veldato.mylyn.ui.editor;

import com.veldato.mylyn.core.VeldatoRepositoryConnector;

import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;

/**
 * Page Class for the Veldato Editor
 * 
 */
public class VeldatoTaskEditorPage extends AbstractTaskEditorPage {

	public VeldatoTaskEditorPage(TaskEditor editor) {
		super(editor, VeldatoRepositoryConnector.CONNECTOR_KIND);
		setNeedsPrivateSection(false);
		setNeedsAddToCategory(false);
	}
}
