package com.iplanet.sso;

/* Stand-in for the access manager's session service: the error of a session that is unknown. */
public class SSOException extends Exception {
	private static final long serialVersionUID = 1L;

	public SSOException(String message) {
		super(message);
	}
}
