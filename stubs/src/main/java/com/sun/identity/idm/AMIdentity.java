package com.sun.identity.idm;

/* Stand-in for the access manager's identity store: an identity known by its name. */
public class AMIdentity {
	final String name;

	AMIdentity(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
