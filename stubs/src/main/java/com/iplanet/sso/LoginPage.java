package com.iplanet.sso;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Stand-in for the access manager's login page: a form that posts to itself and shows back the
 * IDToken1 it received. It signs nobody in.
 */
@WebServlet("/UI/Login")
public class LoginPage extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.setContentType("text/html; charset=UTF-8");
		res.getWriter().write("<!DOCTYPE html>\n<html><head><title>Login</title></head><body>\n"
				+ "<form method=\"post\"><input name=\"IDToken1\"/><input type=\"password\" name=\"IDToken2\"/><button type=\"submit\">Login</button></form>\n"
				+ "<p>IDToken1: " + req.getParameter("IDToken1") + "</p>\n</body></html>\n");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		doGet(req, res);
	}
}
