/*
 * Serves JsSdk a template through a context whose every resource read returns the same text, and
 * checks that each {{serverpath}} becomes scheme, host and context path, with the default https
 * port left out.
 */
package ru.org.dalbemex.oauth.jssdk.jaxrs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

class JsSdkTest {
	@Test
	void defaultPortIsLeftOutOfServerPath() {
		MockServletContext context = new MockServletContext() {
			@Override
			public InputStream getResourceAsStream(String path) {
				return new ByteArrayInputStream("src='{{serverpath}}/a'; {{serverpath}}".getBytes());
			}
		};
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ctx/oauthjssdk/sdk.js");
		request.setScheme("https");
		request.setServerName("sso.example");
		// Port 443 with https is the case where no :port may appear.
		request.setServerPort(443);
		request.setContextPath("/ctx");
		assertEquals("src='https://sso.example/ctx/a'; https://sso.example/ctx", new JsSdk().jssdk(context, request).getEntity());
	}
}
