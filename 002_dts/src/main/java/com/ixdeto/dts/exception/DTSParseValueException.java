/*
 * Unchecked exception carrying the field type and raw value that failed to parse; its message is
 * built once at construction without a field name, and getMessageWithFieldName rebuilds the same
 * text with one.
 */
package com.ixdeto.dts.exception;

import com.ixdeto.dts.enums.DTSFieldType;

import org.apache.commons.lang3.StringUtils;

public class DTSParseValueException extends RuntimeException {

	private final DTSFieldType type;
	private final String value;

	public DTSParseValueException(DTSFieldType type, String value) {
		super(getMessage(type, value, null, null));
		this.type = type;
		this.value = value;
	}

	public DTSParseValueException(DTSFieldType type, String value, Throwable cause) {
		super(getMessage(type, value, null, cause), cause);
		this.type = type;
		this.value = value;
	}

	/**
	 * Example: type INT, value "x", field "age" gives "[DTS ERROR]: Parse Field [age] Value [x] of
	 * Type [INT] Error: "; a cause's message follows on its own indented line.
	 */
	private static String getMessage(DTSFieldType type, String value, String fieldName, Throwable cause) {

		String msg = "[DTS ERROR]: Parse";

		if ( StringUtils.isNotBlank(fieldName) ) {
			msg += " Field [" + fieldName + "]";
		}

		msg += " Value [" + value + "] of Type [" + type.name() + "] Error: ";

		if ( null != cause ) {
			msg += "\n    由于: " + cause.getMessage() + "\n";
		}

		return msg;
	}

	public DTSFieldType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getMessageWithFieldName(String fieldName) {

		Throwable cause = this.getCause();

		// A cause of this same class is left out, so its own "[DTS ERROR]" text is not nested
		// inside this message.
		if ( cause == null || cause == this || cause.getClass().equals(getClass()) ) {
			cause = null;
		}

		return getMessage(this.type, this.value, fieldName, cause);
	}
}
