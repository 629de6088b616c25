package com.renvetro.get.common.data.exception;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The error code and the named properties an exception carries; properties keep the order
 * they were set in, so a printed trace lists them as they were added.
 */
public class ExceptionDetails implements Serializable {

	/**
	 * Changing this breaks reading instances serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private ErrorCode errorCode;
	/**
	 * The map is live and insertion-ordered. Every value must be Serializable, or serializing the
	 * details throws NotSerializableException.
	 */
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
