package com.iplanet.sso;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import com.iplanet.dpro.session.SessionID;

/*
 * Stand-in for the access manager's session service: it signs nobody in, it only knows the
 * sessions listed as "id=user" in sessions.properties.
 */
public class SSOTokenManager {
	static final SSOTokenManager instance = new SSOTokenManager();
	final Properties sessions = new Properties();

	SSOTokenManager() {
		try (InputStream in = SSOTokenManager.class.getResourceAsStream("/sessions.properties")) {
			sessions.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static SSOTokenManager getInstance() throws SSOException {
		return instance;
	}

	public SSOToken createSSOToken(HttpServletRequest request) throws SSOException {
		return createSSOToken(new SessionID(request).toString());
	}

	/**
	 * This stub ignores the client address; the access manager's own token manager can also check
	 * a session against the address it came from.
	 */
	public SSOToken createSSOToken(String sessionId, String clientAddress) throws SSOException {
		return createSSOToken(sessionId);
	}

	public SSOToken createSSOToken(String sessionId) throws SSOException {
		if (sessionId == null || !sessions.containsKey(sessionId)) {
			throw new SSOException("unknown session " + sessionId);
		}
		return new SSOToken(sessionId, sessions.getProperty(sessionId));
	}

	public boolean isValidToken(SSOToken token) {
		return token.user.equals(sessions.getProperty(token.sessionId));
	}
}
