package com.iplanet.dpro.session;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOTokenManager;

/* Stand-in for the access manager's session service: a session known to SSOTokenManager. */
public class Session {
	final SessionID id;

	Session(SessionID id) {
		this.id = id;
	}

	public static Session getSession(SessionID id) throws SSOException {
		SSOTokenManager.getInstance().createSSOToken(id.toString());
		return new Session(id);
	}

	public SessionID getID() {
		return id;
	}
}
