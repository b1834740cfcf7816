package ru.org.dalbemex.xss;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Sets the filter's extra headers, drops its hidden ones and buffers what the page writes.
 */
public class XSSResponseWrapper extends HttpServletResponseWrapper {

	final XSSFilter filter;
	final StringWriter buffer = new StringWriter();
	PrintWriter writer = null;

	public XSSResponseWrapper(XSSFilter filter, XSSRequestWrapper request, HttpServletResponse response) {
		super(response);
		this.filter = filter;
		// X-Frame-Options is left out where iFrameEmbedAllow lets the Referer's origin frame the path.
		boolean embed = false;
		// The key is the path without the context: "/ctx/framed" looks up "/framed".
		Set<String> origins = filter.iFrameEmbedAllow.get(request.getRequestURI().substring(request.getContextPath().length()));
		for (String origin : origins == null ? Set.<String>of() : origins)
			embed |= origin.equals("*") || StringUtils.startsWith(request.getHeader("Referer"), origin);
		// The headers are set before the page runs, so the page may still overwrite them unless
		// they are hidden.
		for (Pair<String, String> header : filter.extraHeaders)
			if (!embed || !header.getKey().equalsIgnoreCase("X-Frame-Options"))
				response.setHeader(header.getKey(), header.getValue());
	}

	@Override
	public void setHeader(String name, String value) {
		if (!filter.hideHeaders.contains(name))
			super.setHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		if (!filter.hideHeaders.contains(name))
			super.addHeader(name, value);
	}

	@Override
	public PrintWriter getWriter() {
		// Only writer output is buffered. Bytes written through getOutputStream go straight to the
		// wrapped response.
		if (writer == null)
			writer = new PrintWriter(buffer);
		return writer;
	}

	/* return the text written through getWriter, or null */
	@Override
	public String toString() {
		// null means the page never asked for a writer, so there is no text to rewrite.
		if (writer == null)
			return null;
		writer.flush();
		return buffer.toString();
	}
}
