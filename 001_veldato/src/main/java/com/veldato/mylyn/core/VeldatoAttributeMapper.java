/*
 * Adapts Mylyn task attributes to Veldato. It maps Mylyn keys to Veldato keys through the
 * VeldatoAttribute table, stores dates as strings of epoch seconds, and defines the Flag set that
 * the table uses along with a test for attributes that are internal to Mylyn.
 */
package com.veldato.mylyn.core;

import java.util.Date;
import java.util.EnumSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;

@SuppressWarnings("restriction")
public class VeldatoAttributeMapper extends TaskAttributeMapper {

	public static final String NEW_CC = "task.common.newcc";
	public static final String REMOVE_CC = "task.common.removecc";
	public static enum Flag {
		READ_ONLY, ATTRIBUTE, PEOPLE
	}

	public static final EnumSet<Flag> NO_FLAGS = EnumSet.noneOf(Flag.class);

	/**
	 * Returns true for attachment, operation and comment typed attributes, and for the
	 * new-comment, add-self-CC, new-CC and remove-CC IDs.
	 */
	public static boolean isInternalAttribute(TaskAttribute attribute) {
		String type = attribute.getMetaData().getType();
		if (TaskAttribute.TYPE_ATTACHMENT.equals(type)
				|| TaskAttribute.TYPE_OPERATION.equals(type)
				|| TaskAttribute.TYPE_COMMENT.equals(type)) {
			return true;
		} else {
			String id = attribute.getId();
			return TaskAttribute.COMMENT_NEW.equals(id)
					|| TaskAttribute.ADD_SELF_CC.equals(id)
					|| REMOVE_CC.equals(id)
					|| NEW_CC.equals(id);
		}
	}

	public VeldatoAttributeMapper(TaskRepository taskRepository) {
		super(taskRepository);
	}

	@Override
	public String mapToRepositoryKey(TaskAttribute parent, String key) {
		VeldatoAttribute attr = VeldatoAttribute.getByTaskKey(key);
		// Unknown keys pass through unchanged: "task.common.summary" becomes "TITLE", while any
		// other key is returned as given.
		return attr != null ? attr.getVeldatoKey() : key;
	}

	// Date values are stored as seconds since the epoch.
	@Override
	public Date getDateValue(TaskAttribute attribute) {
		if (StringUtils.isNotEmpty(attribute.getValue())) {
			// Multiplying by the long 1000L avoids int overflow. For example, "60" becomes 60000
			// ms. Integer.valueOf throws NumberFormatException on text that is not an int.
			return new Date(Integer.valueOf(attribute.getValue()) * 1000L);
		}
		return null;
	}

	@Override
	public void setDateValue(TaskAttribute attribute, Date value) {
		if (value == null) {
			attribute.clearValues();
		} else {
			// Integer division drops the milliseconds, so 1999 ms is stored as "1".
			attribute.setValue(String.valueOf(value.getTime() / 1000L));
		}
	}

}
