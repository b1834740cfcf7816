/*
 * Wraps a request so the first read of any parameter builds and caches a cleaned copy: a POST with
 * no csrf.ignore attribute, no matching CSRF$ignore rule and no valid token loses the fields in
 * ignoreParamsOnFailCsrf, and the remaining values, except fields in skipFormatControlFields, lose
 * angle brackets, quotes and Unicode format characters.
 */
package ru.org.dalbemex.xss;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the CSRF token of a POST at the first read of a parameter and cleans the values read.
 */
public class XSSRequestWrapper extends HttpServletRequestWrapper {

	final static Logger logger = LoggerFactory.getLogger(XSSRequestWrapper.class.getName());

	/**
	 * Category Cf includes zero-width characters such as U+200B.
	 */
	static Pattern unsafe = Pattern.compile("[<>\"'\\p{Cf}]");

	final XSSFilter filter;
	Map<String, String[]> parameters = null;

	public XSSRequestWrapper(XSSFilter filter, HttpServletRequest request) {
		super(request);
		this.filter = filter;
	}

	boolean isCsrfFailed() {
		boolean failed = "POST".equalsIgnoreCase(getMethod()) && getAttribute("csrf.ignore") == null && !isCsrfIgnored() && !isCsrfSigned();
		if (failed)
			logger.warn("CSRF check failed: {} {}", getRequestURI(), filter.ignoreParamsOnFailCsrf);
		return failed;
	}

	// A rule matches when each of its name=value pairs equals the request parameter of that name.
	boolean isCsrfIgnored() {
		// Case-insensitive keys, so the rule service=ldap also matches a SERVICE parameter; only
		// the first value is compared, and exactly.
		Map<String, String[]> params = new TreeMap<String, String[]>(String.CASE_INSENSITIVE_ORDER);
		// super's map holds the raw values; this class's own map is still being built here and
		// would call back into this check without end.
		params.putAll(super.getParameterMap());
		for (Map<String, String> rule : XSSFilter.CSRF$ignore) {
			boolean match = true;
			// A rule with no pairs leaves match true and so matches any POST.
			for (Map.Entry<String, String> data : rule.entrySet())
				match &= params.containsKey(data.getKey()) && data.getValue().equals(params.get(data.getKey())[0]);
			if (match)
				return true;
		}
		return false;
	}

	boolean isCsrfSigned() {
		String sign = super.getParameter(CSRFToken.CSRF_TOKEN_NAME);
		try {
			// A missing or non-numeric csrf.ts makes Long.parseLong throw, which counts as
			// unsigned.
			return sign != null && sign.equals(CSRFToken.getTokenValueForResponse((HttpServletRequest) getRequest(), Long.parseLong(super.getParameter(CSRFToken.CSRF_TOKEN_TS))));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public String getParameter(String name) {
		String[] values = getParameterValues(name);
		return values == null ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return getParameterMap().get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		if (parameters == null) {
			boolean failed = isCsrfFailed();
			parameters = new HashMap<String, String[]>();
			for (Map.Entry<String, String[]> param : super.getParameterMap().entrySet()) {
				if (failed && filter.ignoreParamsOnFailCsrf.contains(param.getKey()))
					continue;
				// Cloned so cleaning does not write into the wrapped request's arrays.
				String[] values = param.getValue().clone();
				if (!filter.skipFormatControlFields.contains(param.getKey()))
					for (int i = 0; i < values.length; i++)
						values[i] = unsafe.matcher(values[i]).replaceAll("");
				parameters.put(param.getKey(), values);
			}
		}
		return parameters;
	}
}
