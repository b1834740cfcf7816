/*
 * Adds CSRF tokens to generated HTML. For each POST form, it resolves the form's target path
 * against the current request URL. It then computes an HMAC over a millisecond timestamp, the
 * lower-cased session id and that path, keyed with the key held in XSSFilter. The HMAC and the
 * timestamp are appended as two hidden inputs just before the closing form tag. A checker can
 * rebuild the same message from the submitted timestamp, the session and the path the form posts
 * to.
 */
package ru.org.dalbemex.xss;

import java.net.URI;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.crypt.HMAC;

public class CSRFToken {

	static final Logger logger = LoggerFactory.getLogger(CSRFToken.class.getName());
	public static final String CSRF_TOKEN_NAME = "csrf.sign";
	public static final String CSRF_TOKEN_TS = "csrf.ts";
	static String encryptionKey = null;
	
	final static String encryptionKeyOneStart = new Long(new SecureRandom().nextLong()).toString();

	/**
	 * Matches an opening form tag whose method attribute is a quoted "post", then its content
	 * lazily up to the first closing form tag. DOTALL lets that content span lines.
	 */
	static Pattern postFormPattern = Pattern.compile("(?<open><\\s*form[^>]*?method\\s*=\\s*['\"]post['\"][^>]*?>)(?<inner>.*?)(?<close></\\s*form>)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);  
	/**
	 * Captures the first quoted action value only. An unquoted action does not match, so it falls
	 * back to the current request URI.
	 */
	static Pattern formActionPattern = Pattern.compile("<\\s*form[^>]+action\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);  

	/**
	 * The key is null until XSSFilter.init reads CSRF.key or the first doFilter fills it in.
	 */
	public final static String getEncryptionKey() {
		return XSSFilter.CSRF$key;
	}

	

	public static String insertCSRFToken(String htmlText, HttpServletRequest request) {
		Matcher m = postFormPattern.matcher(htmlText);
		while (m.find()) {
			
			Matcher matcherAction = formActionPattern.matcher(m.group("open"));
			String actionAttribute = "";
			if (matcherAction.find()) {
				actionAttribute = matcherAction.group(1);
			}
			// A missing, blank or query-only action such as "?a=1" posts back to the current page,
			// so the token is bound to the current request URI.
			if (actionAttribute == null || actionAttribute.trim().isEmpty() || actionAttribute.startsWith("?")) { //это самоподпись, берем request.getRequestURI()
				actionAttribute = getRequestUri(request);
			}
			
			URI destination = CSRFToken.normalizeRequestUri(request, actionAttribute);
			
			// The same ts goes into the HMAC and into the csrf.ts field, so the signature can be
			// recomputed on submit.
			long ts = System.currentTimeMillis();
			String hiddenInput = 
					"<input type=\"hidden\" name=\"" + CSRF_TOKEN_NAME + "\" value=\"" + getTokenValueForResponse(destination.getRawPath(), request, ts) + "\"/>" +
					"<input type=\"hidden\" name=\"" + CSRF_TOKEN_TS + "\" value=\"" + ts + "\"/>";
			htmlText = htmlText.replace(m.group(0), m.group("open") + m.group("inner") + hiddenInput + m.group("close"));
		}
		return htmlText;
	}


	protected static String getTokenValueForResponse(HttpServletRequest request, long ts) {
		return getTokenValueForResponse(getRequestUri(request), request, ts);
	}

	protected static String getTokenValueForResponse(String requestPath, HttpServletRequest request, long ts) {	
		try {
			// Parts are joined without separators. For example, ts 1000, session "ABC" and path
			// /app/UI/Login give "1000abc/app/UI/Login". Any failure, including a missing key, is
			// logged and yields an empty token.
			return HMAC.getHMac("" + ts + request.getSession().getId().toLowerCase() + requestPath, getEncryptionKey());
		} catch (Exception e) {
			logger.warn(request.toString(), e);
			return "";
		}
	}
	
	/**
	 * After a forward, this attribute holds the URI the client originally requested, rather than
	 * the forwarded target.
	 */
	public static String getRequestUri(HttpServletRequest request) {
		String url;
		if (request.getAttribute("javax.servlet.forward.request_uri") != null)
			url = request.getAttribute("javax.servlet.forward.request_uri").toString();
		else
			url = request.getRequestURI();
		return url;
	}
	
	/**
	 * Relative values resolve against the full request URL. If parsing fails, it falls back to the
	 * request URL itself, and if that fails too it returns null.
	 */
	static public URI normalizeRequestUri(HttpServletRequest request, String url) {
		URI uri = null;
		try {
			uri = new URI(request.getRequestURL().toString()).resolve(url);
			if (logger.isDebugEnabled())
				logger.debug("normalizeRequestUri: {}->{}", url, uri.getRawPath());
			return uri;
		} catch (Exception e) {
			logger.warn(request.toString(), e);
			try { uri = new URI(request.getRequestURL().toString()).resolve(""); } catch (Exception ee) {}
		}
		return uri;
	}

}
