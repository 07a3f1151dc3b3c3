/* Stand-in for Mylyn's Tasks UI (org.eclipse.mylyn.tasks.ui): only what the connector's UI calls. */
package org.eclipse.mylyn.tasks.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** Shows the file to attach and, when needed, a description field. */
public class TaskAttachmentPage extends WizardPage {

	private final TaskAttachmentModel model;
	private boolean needsDescription = true;

	public TaskAttachmentPage(TaskAttachmentModel model) {
		super("AttachmentDetails");
		this.model = model;
		setTitle("Attachment Details");
	}

	public void setNeedsDescription(boolean needsDescription) {
		this.needsDescription = needsDescription;
	}

	/**
	 * Shows only the file name and a description box, where Mylyn's page also offers comment,
	 * content type and patch fields.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText("File:");
		new Label(composite, SWT.NONE).setText(model.getSource() == null ? "" : model.getSource().getName());
		if (needsDescription) {
			new Label(composite, SWT.NONE).setText("Description:");
			new Text(composite, SWT.BORDER).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		setControl(composite);
	}
}
