package com.veldato.mylyn.ui.wizard;

import org.eclipse.mylyn.tasks.core.data.TaskAttachmentModel;
import org.eclipse.mylyn.tasks.ui.wizards.TaskAttachmentPage;

/**
 * Classes to manage the attachment of files into Veldato's Tickets
 * 
 * 
 */
public class VeldatoTaskAttachmentPage extends TaskAttachmentPage {

    /**
     * Apart from hiding the description field, this is the default Mylyn attachment page.
     */
    public VeldatoTaskAttachmentPage(TaskAttachmentModel model) {
        super(model);
        // we do not support comment/description on attachment
        setNeedsDescription(false);
    }
}
