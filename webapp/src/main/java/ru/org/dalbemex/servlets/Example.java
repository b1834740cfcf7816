/*
 * Sample servlet on /example whose login redirect points at /UI/Login in the same web app and
 * whose doGet prints whois, user, identity and service as plain text lines.
 */
package ru.org.dalbemex.servlets;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example of Authentificate: only a request with a valid session reaches doGet.
 */
@WebServlet("/example")
public class Example extends Authentificate {
    private static final long serialVersionUID = 1L;

    @Override
    public String getLoginURL(ServletRequest req) {
        // The context path keeps the redirect inside this app, so deployed at /security it gives
        // /security/UI/Login; the cast is needed because getContextPath is on HttpServletRequest.
        return ((HttpServletRequest) req).getContextPath() + "/UI/Login";
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("text/plain");
        res.getWriter().println("whois: " + whois(req));
        res.getWriter().println("user: " + getUserPrincipal(req).getName());
        res.getWriter().println("identity: " + getIdentity(req));
        res.getWriter().println("service: " + getService(req));
    }
}
