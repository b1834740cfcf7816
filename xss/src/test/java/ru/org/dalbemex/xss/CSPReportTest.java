/*
 * Posts a JSON violation report without any CSRF token through a default XSSFilter to CSPReport
 * and checks that the captured stderr holds the request line and the JSON body but no CSRF failure
 * warning.
 */
package ru.org.dalbemex.xss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class CSPReportTest {
	@Test
	void reportIsLoggedWithItsBody() throws Exception {
		XSSFilter filter = new XSSFilter();
		filter.init(new MockFilterConfig());
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/csp-report");
		req.setContent("{\"csp-report\":{\"blocked-uri\":\"https://evil.example\"}}".getBytes());
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The log output is read from System.err, which is restored in finally even if the filter
		// throws.
		System.setErr(new PrintStream(log, true));
		try {
			filter.doFilter(req, new MockHttpServletResponse(), new MockFilterChain(new CSPReport()));
		} finally {
			System.setErr(err);
		}
		// The mock's default localhost on port 80 gives this URL with no port.
		assertTrue(log.toString().contains("POST http://localhost/csp-report"));
		assertTrue(log.toString().contains("{\"csp-report\":{\"blocked-uri\":\"https://evil.example\"}}"));
		assertFalse(log.toString().contains("CSRF check failed"));
	}
}
