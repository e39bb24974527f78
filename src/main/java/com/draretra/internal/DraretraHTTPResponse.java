package com.draretra.internal;

/**
 * What DraretraUtils.DoNetworkCall reports: the HTTP status (or its own codes for failures), the
 * server's X-Draretra-Error-Code, and the text of a Java exception.
 */
public class DraretraHTTPResponse {
	private int statusCode;
	private int errorCode;
	private String javaExceptionString;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getJavaExceptionString() {
		return javaExceptionString;
	}

	public void setJavaExceptionString(String javaExceptionString) {
		this.javaExceptionString = javaExceptionString;
	}
}
