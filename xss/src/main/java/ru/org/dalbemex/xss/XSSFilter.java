/*
 * A servlet filter that wraps the request and response and runs the chain. It then post-processes
 * the response text that the wrapper captured. It inserts CSRF tokens into POST forms and adds
 * noindex and no-cache markers for sensitive-looking queries. For paths ending in /UI/Login it
 * always adds no-cache headers and meta tags, and then writes the text out. init turns init-params
 * into header pairs, case-insensitive name sets, an iframe allow map and CSRF ignore rules, which
 * are handed to the wrappers through the filter instance. The CSRF key is static and shared with
 * CSRFToken; if init leaves it null, the first request fills it from system properties.
 */
package ru.org.dalbemex.xss;

import com.iplanet.am.util.SystemProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XSSFilter implements Filter {
	
	final static Logger logger = LoggerFactory.getLogger(XSSFilter.class.getName());
	
	/**
	 * Set to the most recently initialized instance.
	 */
	public static XSSFilter shared;
	
	/**
	 * Name/value pairs parsed in init from setHeaders.extra or from the built-in default list.
	 */
	final List<Pair<String,String>> extraHeaders = new ArrayList<Pair<String,String>>();
	/**
	 * This set and the next two compare case-insensitively, so lookups match header or parameter
	 * names in any case.
	 */
	final Set<String> hideHeaders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	final Set<String> skipFormatControlFields = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	final Set<String> ignoreParamsOnFailCsrf = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	public static String CSRF$key = null;
	/**
	 * Each map is one rule of case-insensitive key/value pairs parsed from CSRF.ignore.
	 */
	public final static ArrayList<Map<String, String>> CSRF$ignore = new ArrayList<Map<String, String>>();
	/**
	 * Maps each key to every value given for it in iFrameEmbedAllow lines of the form key=value,
	 * so repeated keys accumulate values.
	 */
	final Map<String, Set<String>> iFrameEmbedAllow = new HashMap<String, Set<String>>();
	
	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		shared = this;
		CSRF$key = fConfig.getInitParameter("CSRF.key");
		// Lines are split on either a real newline or the two characters backslash-n, so the
		// parameter can be written on a single line.
		for (String  header : (fConfig.getInitParameter("setHeaders.extra") != null ? fConfig.getInitParameter("setHeaders.extra") : 
				"Server: openam.org.ru/1.0\n" + 
				"X-Powered-By: openam.org.ru/1.0\n" +
				"X-Frame-Options: DENY\n" +
				 " X-XSS-Protection: 1; mode=block\n" +
				"X-Content-Security-Policy: default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; options inline-script; report-uri {%context%}/csp-report;\n" +
				"X-WebKit-CSP: allow 'self'; options inline-script; report-uri {%context%}/csp-report;\n" +
				"Content-Security-Policy: default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; report-uri {%context%}/csp-report;\n" +
				"X-Content-Type-Options: nosniff\n" 
		).split("\\\\n|\n")) {
			if (StringUtils.isBlank(header))
				continue;
			// {%context%} becomes the context path, then the line is split on ": ". For example,
			// "X-Frame-Options: DENY" gives the pair (X-Frame-Options, DENY). A non-blank line
			// without ": " throws at data[1] and fails init.
			String[] data = header.trim().replace("{%context%}", fConfig.getServletContext().getContextPath()).split(": ");
			logger.info("init {}: {}", data[0], data[1]);
			this.extraHeaders.add(new ImmutablePair<String,String>(data[0], data[1]));
		}
		// Names are split on commas without trimming, so a space after a comma becomes part of the
		// next name.
		this.hideHeaders.addAll(Arrays.asList((fConfig.getInitParameter("setHeader.hide") != null ? fConfig.getInitParameter("setHeader.hide") : "X-DSAMEVersion,X-AuthErrorCode,AM_CLIENT_TYPE").toLowerCase().split(",")));
		this.skipFormatControlFields.addAll(Arrays.asList((fConfig.getInitParameter("formatControlFields.skip") != null ? fConfig.getInitParameter("formatControlFields.skip") : "IDToken2,IDToken3").split(",")));
		this.ignoreParamsOnFailCsrf.addAll(Arrays.asList((fConfig.getInitParameter("ignoreParamsOnFailCsrf") != null ? fConfig.getInitParameter("ignoreParamsOnFailCsrf") : "IDToken0,IDToken1,IDToken3,IDToken2,IDButton,AMAuthCookie,encoded").split(",")));
		
		String iFrameEmbedAllowParam = fConfig.getInitParameter("iFrameEmbedAllow");
		if (iFrameEmbedAllowParam != null) {
			String[] lines = iFrameEmbedAllowParam.split("\\\\n|\n");
			for (String line : lines) {
				String[] params = line.trim().split("=");
				if (params.length > 1) {
					if (!iFrameEmbedAllow.containsKey(params[0]))
						iFrameEmbedAllow.put(params[0], new HashSet<String>());
					iFrameEmbedAllow.get(params[0]).add(params[1]);
				} else {
					logger.warn("error parse: {}", line);
				}
			}
		}

		String exclude = fConfig.getInitParameter("CSRF.ignore");
		if (exclude != null) {
			// Rules are separated only by the two-character sequence backslash-n. Inside a rule,
			// pairs are separated by ";", so "a=1;b=2" gives {a=1, b=2}.
			String[] lines = exclude.trim().split("\\\\n");
			for (String line : lines) {
				String[] params = line.trim().split(";");
				Map<String, String> paramValues = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		 
				for (String paramdata : params) {
					String[] data = paramdata.trim().split("=");
					if (data.length > 1)
						paramValues.put(data[0].trim(), data[1].trim());
					else
						logger.warn("error parse: {}", line);
					
				}
					
				// A rule with no parsable pair is dropped with a warning instead of being added as
				// an empty map.
				if (paramValues.size() > 0)
					CSRF$ignore.add(paramValues);
				else 
					logger.warn("empty ignore rule: {}", line);
			}
		}
	}

	@Override
	public void destroy() {
	}

	/**
	 * Matches only a bare <head> tag; a head tag with attributes is not touched.
	 */
	static Pattern head = Pattern.compile("<head>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// Falls back to the JVM property CSRF.key, and otherwise to the service secret system
		// property. This is checked on every request while the key is still null.
		if (CSRF$key == null) {
			CSRF$key = System.getProperty("CSRF.key", SystemProperties.get("com.iplanet.am.service.secret"));
		}
			
		// Both wrappers get the filter so they can read its parsed configuration; the response
		// wrapper also receives the request wrapper.
		XSSRequestWrapper requestWrapper = new XSSRequestWrapper(this, (HttpServletRequest) request); 
		XSSResponseWrapper responseWrapper = new XSSResponseWrapper(this, requestWrapper , (HttpServletResponse) response);
		
		chain.doFilter(requestWrapper, responseWrapper);
		
		// When this is null, the filter writes nothing further.
		String text = responseWrapper.toString();
		if (text != null) {
			// The unwrapped request supplies the session id and the URLs used for signing.
			text = CSRFToken.insertCSRFToken(text, (HttpServletRequest) request); 

			// containsIgnoreCase returns false for a null query string. Matching is by substring,
			// so "?goto=login.html" matches "login".
			if (StringUtils.containsIgnoreCase(((HttpServletRequest) request).getQueryString(), "IDToken")
					|| StringUtils.containsIgnoreCase(((HttpServletRequest) request).getQueryString(), "number")
					|| StringUtils.containsIgnoreCase(((HttpServletRequest) request).getQueryString(), "password")
					|| StringUtils.containsIgnoreCase(((HttpServletRequest) request).getQueryString(), "ForceAuth")
					|| StringUtils.containsIgnoreCase(((HttpServletRequest) request).getQueryString(), "arg=")
					|| StringUtils.containsIgnoreCase(((HttpServletRequest) request).getQueryString(), "msisdn")
					|| StringUtils.containsIgnoreCase(((HttpServletRequest) request).getQueryString(), "login")
					) {
				// от поисковых роботов
				responseWrapper.setHeader("X-Robots-Tag", "noindex, nofollow");
				
				// replaceFirst inserts the meta tag only after the first <head>.
				text = head.matcher(text).replaceFirst("<head><meta name=\"robots\" content=\"noindex, nofollow\" />");
				
				((HttpServletResponse) response).setHeader("Cache-Control", "no-store, no-cache, must-revalidate"); // HTTP 1.1 
				((HttpServletResponse) response).setHeader("Pragma", "no-cache"); // HTTP 1.0
				((HttpServletResponse) response).setDateHeader ("Expires", -1); // Proxies
			}

			// Same rule as CSRFToken.getRequestUri: the forwarded original URI wins over the
			// current one.
			String requestUri = ((HttpServletRequest) request).getAttribute("javax.servlet.forward.request_uri") == null ? ((HttpServletRequest) request).getRequestURI() : (String) ((HttpServletRequest) request).getAttribute("javax.servlet.forward.request_uri");

			// The query is not part of the URI, so /app/UI/Login?x=1 matches, while /app/UI/Login/
			// does not.
			if (StringUtils.endsWith(requestUri, "/UI/Login")) {
				// всегда запрещаем кэширование
				((HttpServletResponse) response).setHeader("Cache-Control", "no-cache,no-store,must-revalidate"); // HTTP 1.1 
				((HttpServletResponse) response).setHeader("Pragma", "no-cache"); // HTTP 1.0
				((HttpServletResponse) response).setDateHeader ("Expires", -1); // Proxies
				
				text = head.matcher(text).replaceFirst("<head>" + 
	    				"<meta http-equiv=\"Pragma\" content=\"no-cache\">" +
	    				"<meta http-equiv=\"Expires\" content=\"-1\">" +
	    				"<meta http-equiv=\"Cache-Control\" content=\"no-cache,no-store,must-revalidate\">");
			}
			
			// Writes to the original response. Any failure, such as an output stream already in
			// use, is swallowed and logged only at debug level.
			try {
				PrintWriter writer = response.getWriter();
				writer.write(text);
				}
			catch(Throwable e) {
				if (logger.isDebugEnabled())
					logger.debug("response.getWriter()", e);
			}
		}
	}
}
