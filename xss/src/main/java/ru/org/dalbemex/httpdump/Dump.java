/*
 * Renders a request as text: method and full URL with its query, one header per line, each
 * parameter with its values joined by commas, a blank line, then the body.
 */
package ru.org.dalbemex.httpdump;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class Dump {
	/* return method, URL, headers, parameters and body of the request as text */
	public static String toString(HttpServletRequest request) throws IOException {
		StringBuilder text = new StringBuilder(request.getMethod()).append(' ').append(request.getRequestURL());
		if (request.getQueryString() != null)
			text.append('?').append(request.getQueryString());
		// getHeader gives only the first value of a header sent more than once.
		for (String name : Collections.list(request.getHeaderNames()))
			text.append('\n').append(name).append(": ").append(request.getHeader(name));
		for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet())
			text.append('\n').append(param.getKey()).append('=').append(StringUtils.join(param.getValue(), ','));
		// For a form POST the container may already have read the body into the parameters above,
		// leaving the reader empty.
		return text.append("\n\n").append(IOUtils.toString(request.getReader())).toString();
	}
}
