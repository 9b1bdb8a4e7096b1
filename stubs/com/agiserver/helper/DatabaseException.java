package com.agiserver.helper;

/**
 * Stand-in for the outside DB helper library's exception: a checked exception that wraps the
 * cause together with a numeric error code.
 */
public class DatabaseException extends Exception {

	private final int code;

	public DatabaseException(Exception cause, int code) {
		super(cause == null ? "code " + code : cause.getMessage(), cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
