package ru.org.dalbemex.servlets;

import javax.servlet.http.HttpServlet;

/**
 * Servlet base of Authentificate: its service dispatches to doGet, doPost and the others.
 */
public class BaseServlet extends HttpServlet {
    /**
     * Required because HttpServlet is Serializable.
     */
    private static final long serialVersionUID = 1L;
}
