package ru.org.dalbemex.web;

import javax.servlet.ServletRequest;

public class UIRequestWrapper {
    /* return the authentication service that a login asks for, or null */
    public static String getService(ServletRequest req) {
        // A repeated "service" parameter gives its first value. A missing one gives null.
        return req.getParameter("service");
    }
}
