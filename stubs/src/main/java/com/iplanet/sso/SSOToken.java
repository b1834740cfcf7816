package com.iplanet.sso;

import java.security.Principal;

/* Stand-in for the access manager's session service: a known session and its user. */
public class SSOToken {
	final String sessionId;
	final String user;

	SSOToken(String sessionId, String user) {
		this.sessionId = sessionId;
		this.user = user;
	}

	public Principal getPrincipal() throws SSOException {
		return () -> user;
	}
}
