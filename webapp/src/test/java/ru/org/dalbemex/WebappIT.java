/*
 * Calls the running app at localhost:8080/security over HTTP: the SDK script must name this
 * server's plugin URL, the login button page must carry no X-Frame-Options and post to the login
 * page in the top window, and the sample page must load the script and send X-Frame-Options DENY.
 */
package ru.org.dalbemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/* Runs against the war that cargo starts in Tomcat 9 for the integration-test phase. */
class WebappIT {
	static final String BASE = "http://localhost:8080/security";

	static HttpResponse<String> get(String path) throws Exception {
		// The JDK client follows no redirects by default, so each status code is the server's own.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void sdkScriptFramesThisServer() throws Exception {
		HttpResponse<String> res = get("/oauthjssdk/sdk.js");
		assertEquals(200, res.statusCode());
		assertTrue(res.body().contains("'" + BASE + "/oauthjssdk/plugin/auth'"));
	}

	@Test
	void viewsAndOnlyTheLoginButtonMayBeFramed() throws Exception {
		HttpResponse<String> button = get("/oauthjssdk/plugin/auth");
		assertTrue(button.body().contains("action=\"/security/UI/Login\" target=\"_top\""));
		assertTrue(button.headers().firstValue("X-Frame-Options").isEmpty());
		HttpResponse<String> sample = get("/oauthjssdk/sample");
		assertTrue(sample.body().contains("<script src=\"/security/oauthjssdk/sdk.js\"></script>"));
		assertEquals("DENY", sample.headers().firstValue("X-Frame-Options").get());
	}
}
