/*
 * Holds the table of ticket fields that the connector works with, and the lookups over it. Both
 * static finders scan values() in declaration order and return the first constant whose key equals
 * the argument, or null if none does. Each constant's flags decide its Mylyn kind and its
 * read-only state. toString returns the display label rather than the constant name.
 */
package com.veldato.mylyn.core;

import java.util.EnumSet;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

import com.veldato.mylyn.core.VeldatoAttributeMapper.Flag;

/**
 * Each constant ties an Veldato key to a display label, an optional Mylyn task key, an attribute
 * type and flags. Constants with a null task key can be found only by their Veldato key.
 */
public enum VeldatoAttribute {

	/**
	 * Constants without an explicit flag set (TITLE, DESCRIPTION, STATUS, ID, REASSIGN_TO) go
	 * through the four-argument constructor, so getKind returns null and isReadOnly returns false
	 * for them.
	 */
	NUMBER("NUMBER", "Number:", "task.common.key", "integer", EnumSet
			.of(Flag.ATTRIBUTE)), TITLE("TITLE", "Summary:",
			"task.common.summary", "shortRichText"), DESCRIPTION("DESCRIPTION",
			"Description:", "task.common.description", "longRichText"), REPORTER(
			"REPORTER", "Reporter:", "task.common.user.reporter", "person", EnumSet
					.of(Flag.READ_ONLY)), PRIORITY("PRIORITY", "Priority:",
			"task.common.priority", "singleSelect", EnumSet
					.of(Flag.ATTRIBUTE)), PROJECT("PROJECT", "Project:",
			"task.common.product", "singleSelect", EnumSet
					.of(Flag.ATTRIBUTE)), MILESTONE("MILESTONE", "Milestone:", null,
					"singleSelect", EnumSet.of(Flag.ATTRIBUTE)), STATUS("STATUS", "Status:",
							"task.common.status", "shortRichText"), COMPONENT(
							"COMPONENT", "Component:", "task.common.component",
							"singleSelect", EnumSet.of(Flag.ATTRIBUTE)), SEVERITY(
							"SEVERITY", "Severity:", "task.common.severity",
							"singleSelect", EnumSet.of(Flag.ATTRIBUTE)), ID("ID", "Ticket ID:", null, "integer"), VERSION(
									"VERSION", "Version:", "task.common.version", "singleSelect", EnumSet.of(Flag.ATTRIBUTE)),

									RESOLUTION("RESOLUTION", "Resolution:", "task.common.resolution",
											"singleSelect", EnumSet.of(Flag.ATTRIBUTE)),

											INITIAL_ESTIMATE("INITIAL_ESTIMATE", "Initial Estimate:", null, "shortText", EnumSet.of(Flag.ATTRIBUTE)),
											CURRENT_ESTIMATE("CURRENT_ESTIMATE", "Current Estimate:", null, "shortText", EnumSet.of(Flag.ATTRIBUTE)),
											HOURS("HOURS", "Hours spent:", null, "shortText", EnumSet.of(Flag.ATTRIBUTE)),
											TOTAL_HOURS("TOTAL_HOURS", "Total hours spent:", null, "shortText", EnumSet.of(Flag.ATTRIBUTE)),

											TASK_PERFORMED("TASK_PERFORMED", "Task Performed:", null, "shortText", EnumSet.of(Flag.ATTRIBUTE)),

											/**
											 * The custom field constants have neither a label nor
											 * a task key, so toString returns null for them and
											 * only getByVeldatoKey can find them.
											 */
											CUSTOM_FIELD_1_TEXT("CUSTOM_FIELD_1_TEXT", null, null, "shortText", EnumSet.of(Flag.ATTRIBUTE)),
											CUSTOM_FIELD_1_LIST("CUSTOM_FIELD_1_LIST", null, null, "singleSelect", EnumSet.of(Flag.ATTRIBUTE)),
											CUSTOM_FIELD_2_TEXT("CUSTOM_FIELD_2_TEXT", null, null, "shortText", EnumSet.of(Flag.ATTRIBUTE)),
											CUSTOM_FIELD_2_LIST("CUSTOM_FIELD_2_LIST", null, null, "singleSelect", EnumSet.of(Flag.ATTRIBUTE)),
											CUSTOM_FIELD_3_TEXT("CUSTOM_FIELD_3_TEXT", null, null, "shortText", EnumSet.of(Flag.ATTRIBUTE)),
											CUSTOM_FIELD_3_LIST("CUSTOM_FIELD_3_LIST", null, null, "singleSelect", EnumSet.of(Flag.ATTRIBUTE)),

											/**
											 * READ_ONLY is the only flag here, as with REPORTER,
											 * so these constants are read-only and getKind returns
											 * null for them.
											 */
											CREATED_AT("CREATED_AT", "Created:", "task.common.date.created", "date", EnumSet.of(Flag.READ_ONLY)),

											LAST_CHANGED_DATE("LAST_CHANGED_DATE", "Date Modified:", "task.common.date.modified", "date", EnumSet.of(Flag.READ_ONLY)),

											DUE_ON("DUE_ON", "Due on:", "task.common.date.due", "date", EnumSet.of(Flag.ATTRIBUTE)),

											/**
											 * ASSIGNEE is the only constant flagged PEOPLE, so it
											 * is the only one whose kind is KIND_PEOPLE.
											 */
											ASSIGNEE("ASSIGNEE", "Assignee:", "task.common.user.assigned", "person", EnumSet.of(Flag.PEOPLE)),

											REASSIGN_TO("REASSIGN_TO", "Reassign To:", null, "singleSelect");

	private final String veldatoKey;
	private final String prettyName;
	private final String taskKey;
	private final String type;
	/**
	 * Every constant built by the four-argument constructor holds the same NO_FLAGS set instance.
	 */
	private EnumSet<Flag> flags;

	private VeldatoAttribute(String key, String prettyName, String taskKey,
			String type, EnumSet<Flag> flags) {
		this.veldatoKey = key;
		this.prettyName = prettyName;
		this.taskKey = taskKey;
		this.type = type;
		this.flags = flags;
	}

	private VeldatoAttribute(String key, String prettyName, String taskKey,
			String type) {
		// Passes the shared empty set instead of null, so the contains calls in getKind and
		// isReadOnly need no null check.
		this(key, prettyName, taskKey, type, VeldatoAttributeMapper.NO_FLAGS);
	}

	/**
	 * taskKey must be non-null, because equals is called on it. Constants with a null task key
	 * never match. For example, "task.common.summary" returns TITLE.
	 */
	public static VeldatoAttribute getByTaskKey(String taskKey) {
		for (VeldatoAttribute attr : values()) {
			if (taskKey.equals(attr.getTaskKey())) {
				return attr;
			}
		}
		return null;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public String getVeldatoKey() {
		return veldatoKey;
	}

	/**
	 * ATTRIBUTE is checked before PEOPLE, so a constant carrying both would get KIND_DEFAULT.
	 */
	public String getKind() {
		if (flags.contains(Flag.ATTRIBUTE)) {
			return TaskAttribute.KIND_DEFAULT;
		} else if (flags.contains(Flag.PEOPLE)) {
			return TaskAttribute.KIND_PEOPLE;
		}
		return null;
	}

	public String getType() {
		return type;
	}

	public boolean isReadOnly() {
		return flags.contains(Flag.READ_ONLY);
	}

	@Override
	public String toString() {
		return prettyName;
	}

	/**
	 * veldatoKey must be non-null for the same reason. For example, "MILESTONE" returns MILESTONE
	 * even though that constant has no task key.
	 */
	public static VeldatoAttribute getByVeldatoKey(String veldatoKey) {
		for (VeldatoAttribute attr : values()) {
			if (veldatoKey.equals(attr.getVeldatoKey())) {
				return attr;
			}
		}
		return null;
	}
}
