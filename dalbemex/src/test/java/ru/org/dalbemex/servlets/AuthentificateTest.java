/*
 * Drives Authentificate through service() with Spring mock requests and a subclass that supplies
 * the login URL and echoes what the base class resolved: a known session cookie or Bearer token
 * reaches doGet, while no session, an unknown one or a non-Bearer Authorization header is
 * redirected to login, and a class without the override answers 401.
 */
package ru.org.dalbemex.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class AuthentificateTest {
    /* the subclass that the comment on getLoginURL asks for */
    static class Protected extends Authentificate {
        private static final long serialVersionUID = 1L;
        /**
         * Not final, so a test can switch to a login URL that already has a query.
         */
        String loginURL = "/UI/Login";

        @Override
        public String getLoginURL(ServletRequest req) {
            return loginURL;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // Space-separated, so one string comparison checks whois, principal name, identity and
            // service at once.
            res.getWriter().print(whois(req) + " " + getUserPrincipal(req).getName() + " " + getIdentity(req) + " " + getService(req));
        }
    }

    /**
     * Calls service() rather than doGet, so whatever Authentificate does before dispatching also
     * runs.
     */
    static MockHttpServletResponse get(Authentificate servlet, MockHttpServletRequest req) throws Exception {
        MockHttpServletResponse res = new MockHttpServletResponse();
        servlet.service(req, res);
        return res;
    }

    @Test
    void sessionCookieOrBearerReachesDoGet() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/example");
        req.setCookies(new Cookie("iPlanetDirectoryPro", "alice-session"));
        req.setParameter("service", "ldap");
        assertEquals("(alice/127.0.0.1) alice alice ldap", get(new Protected(), req).getContentAsString());

        req = new MockHttpServletRequest("GET", "/example");
        // The token is percent-encoded; %2A stands for '*'.
        req.addHeader("Authorization", "Bearer bob%2Asession");
        assertEquals("(bob/127.0.0.1) bob bob null", get(new Protected(), req).getContentAsString());
    }

    @Test
    void noOrUnknownSessionIsSentToLogin() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/example");
        req.setQueryString("a=1");
        // The goto value is the whole request URL with its query, URL-encoded; the mock's defaults
        // of http, localhost and port 80 leave no port in it.
        assertEquals("/UI/Login?goto=http%3A%2F%2Flocalhost%2Fexample%3Fa%3D1", get(new Protected(), req).getRedirectedUrl());

        req = new MockHttpServletRequest("GET", "/example");
        req.setCookies(new Cookie("iPlanetDirectoryPro", "unknown"));
        Protected servlet = new Protected();
        // With a query already in the login URL, goto is joined with & instead of ?.
        servlet.loginURL = "/UI/Login?realm=x";
        assertEquals("/UI/Login?realm=x&goto=http%3A%2F%2Flocalhost%2Fexample", get(servlet, req).getRedirectedUrl());
    }

    @Test
    void nonBearerAuthorizationIsRefused() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/example");
        req.addHeader("Authorization", "Basic alice-session");
        assertEquals(302, get(new Protected(), req).getStatus());
    }

    @Test
    void withoutOverrideTheAnswerIs401() throws Exception {
        MockHttpServletResponse res = get(new Authentificate(), new MockHttpServletRequest("GET", "/example"));
        assertEquals(401, res.getStatus());
        assertEquals("need ovveride: public String getLoginURL(ServletRequest req)", res.getErrorMessage());
    }
}
