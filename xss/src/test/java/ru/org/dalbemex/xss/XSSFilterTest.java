/*
 * Runs XSSFilter with a CSRF key, one framing rule and one CSRF ignore rule in front of a fixed
 * page under context /ctx, checking the headers it adds or hides, the token it writes into the
 * page, what POSTs keep with a valid, missing, altered or exempted token, how values are cleaned,
 * and the no-index and no-cache rules.
 */
package ru.org.dalbemex.xss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

class XSSFilterTest {

	/* a page that sets a hidden header, holds a get form with an action, then a post form, and shows three parameters */
	static HttpServlet page = new HttpServlet() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			// Under the default settings this header is hidden, as securityHeaders checks.
			res.setHeader("X-DSAMEVersion", "1");
			// Two forms, so the test can check that only one of them receives a token.
			res.getWriter().write("<html><head><title>page</title></head><body><form action=\"/ctx/search\" method=\"get\"></form><form method=\"post\"></form>"
					+ req.getParameter("IDToken1") + "|" + req.getParameter("IDToken2") + "|" + req.getParameter("other") + "</body></html>");
		}
	};

	/**
	 * JUnit makes a new instance per test, so each test has a fresh filter and session.
	 */
	XSSFilter filter = new XSSFilter();
	MockHttpSession session = new MockHttpSession();

	@BeforeEach
	void init() throws Exception {
		MockServletContext context = new MockServletContext();
		context.setContextPath("/ctx");
		MockFilterConfig config = new MockFilterConfig(context);
		config.addInitParameter("CSRF.key", "test-key");
		// The path relative to the context, then the origin a Referer must start with.
		config.addInitParameter("iFrameEmbedAllow", "/framed=https://partner.example");
		// A POST whose service parameter is ldap skips the CSRF check.
		config.addInitParameter("CSRF.ignore", "service=ldap");
		filter.init(config);
	}

	MockHttpServletRequest request(String method, String uri, String... params) {
		// The URI carries /ctx and the context path is set to match, so the filter sees /page or
		// /framed once it strips the context.
		MockHttpServletRequest req = new MockHttpServletRequest(method, "/ctx" + uri);
		req.setContextPath("/ctx");
		req.setSession(session);
		for (int i = 0; i < params.length; i += 2)
			req.addParameter(params[i], params[i + 1]);
		return req;
	}

	MockHttpServletResponse run(MockHttpServletRequest req) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		filter.doFilter(req, res, new MockFilterChain(page));
		return res;
	}

	@Test
	void securityHeaders() throws Exception {
		MockHttpServletResponse res = run(request("GET", "/page"));
		assertTrue(res.getHeader("Content-Security-Policy").contains("report-uri /ctx/csp-report;"));
		assertEquals("DENY", res.getHeader("X-Frame-Options"));
		assertNull(res.getHeader("X-DSAMEVersion"));

		MockHttpServletRequest req = request("GET", "/framed");
		req.addHeader("Referer", "https://partner.example/app");
		assertNull(run(req).getHeader("X-Frame-Options"));
		req = request("GET", "/framed");
		req.addHeader("Referer", "https://other.example/app");
		assertEquals("DENY", run(req).getHeader("X-Frame-Options"));
	}

	@Test
	void csrfToken() throws Exception {
		String page = run(request("GET", "/page")).getContentAsString();
		assertEquals(1, StringUtils.countMatches(page, "name=\"csrf.sign\""));
		Matcher m = Pattern.compile("name=\"csrf.sign\" value=\"(\\w+)\"/><input type=\"hidden\" name=\"csrf.ts\" value=\"(\\d+)\"").matcher(page);
		assertTrue(m.find());

		// A valid token keeps IDToken1; the nulls are parameters not sent.
		assertTrue(run(request("POST", "/page", "IDToken1", "alice", "csrf.sign", m.group(1), "csrf.ts", m.group(2))).getContentAsString().contains("alice|null|null"));
		// Without a token, IDToken1, dropped by default on a failed check, is gone while other
		// stays.
		assertTrue(run(request("POST", "/page", "IDToken1", "alice", "other", "kept")).getContentAsString().contains("null|null|kept"));
		// An altered token fails the same way.
		assertTrue(run(request("POST", "/page", "IDToken1", "alice", "csrf.sign", "0" + m.group(1), "csrf.ts", m.group(2))).getContentAsString().contains("null|null|null"));
		// Matches the ignore rule despite the upper-case name.
		assertTrue(run(request("POST", "/page", "IDToken1", "alice", "SERVICE", "ldap")).getContentAsString().contains("alice|null|null"));
	}

	@Test
	void parametersAreCleaned() throws Exception {
		// IDToken1 loses <, >, the quotes and the U+200B, giving scriptx; IDToken2 keeps <b>, so
		// by default it is exempt from cleaning.
		assertTrue(run(request("GET", "/page", "IDToken1", "<script>\"x'\u200b", "IDToken2", "<b>")).getContentAsString().contains("scriptx|<b>|null"));
	}

	@Test
	void crawlerAndCacheRules() throws Exception {
		MockHttpServletRequest req = request("GET", "/page");
		// With IDToken1 in the query string, the response is marked no-index and no-store, and a
		// robots meta tag is put right after <head>.
		req.setQueryString("IDToken1=x");
		MockHttpServletResponse res = run(req);
		assertEquals("noindex, nofollow", res.getHeader("X-Robots-Tag"));
		assertEquals("no-store, no-cache, must-revalidate", res.getHeader("Cache-Control"));
		assertTrue(res.getContentAsString().contains("<head><meta name=\"robots\" content=\"noindex, nofollow\" />"));

		assertTrue(run(request("GET", "/UI/Login")).getContentAsString().contains("<head><meta http-equiv=\"Pragma\" content=\"no-cache\">"));
	}
}
