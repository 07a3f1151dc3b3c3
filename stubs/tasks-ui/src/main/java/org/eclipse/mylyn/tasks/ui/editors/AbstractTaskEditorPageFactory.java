/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.editor.IFormPage;

/** Makes the pages of task editors for the inputs it takes. */
public abstract class AbstractTaskEditorPageFactory {

	public abstract boolean canCreatePageFor(TaskEditorInput input);

	public abstract IFormPage createPage(TaskEditor parentEditor);

	public abstract String[] getConflictingIds(TaskEditorInput input);

	public abstract Image getPageImage();

	public abstract String getPageText();

	public abstract int getPriority();
}
