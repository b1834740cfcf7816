package com.sun.identity.idm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

/* Stand-in for the access manager's identity store: the identity of a session's user. */
public class IdUtils {
	public static AMIdentity getIdentity(SSOToken token) throws SSOException {
		return new AMIdentity(token.getPrincipal().getName());
	}
}
