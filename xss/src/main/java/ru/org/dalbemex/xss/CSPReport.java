/*
 * Receives browser Content-Security-Policy violation reports, which are POSTed to either mapped
 * path, and logs a text dump of each request at info level.
 */
package ru.org.dalbemex.xss;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.httpdump.Dump;

@WebServlet(name = "CSPReport", urlPatterns = {"/csp-report", "/UI/csp-report"})
public class CSPReport extends HttpServlet {
	static final Logger logger = LoggerFactory.getLogger(CSPReport.class.getName());
	private static final long serialVersionUID = 1L;
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
  	// Marks the request with the csrf.ignore attribute before it is dumped, because browsers post
  	// these reports without the hidden token fields that CSRFToken adds to forms.
  	req.setAttribute("csrf.ignore", true);
  	logger.info(Dump.toString(req));
  }
}
