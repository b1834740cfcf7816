package com.iplanet.dpro.session;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/* Stand-in for the access manager's session service: a session id, or the one in the session cookie. */
public class SessionID {
	final String id;

	public SessionID(String id) {
		this.id = id;
	}

	public SessionID(HttpServletRequest request) {
		String value = null;
		for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
			if (cookie.getName().equals("iPlanetDirectoryPro")) {
				value = cookie.getValue();
			}
		}
		this.id = value;
	}

	@Override
	public String toString() {
		return id;
	}
}
