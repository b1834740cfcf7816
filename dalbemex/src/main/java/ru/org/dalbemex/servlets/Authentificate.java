/*
 * Resolves an SSO token once per request and caches it, with related state, in request attributes
 * keyed by the SSOToken class name. getToken first builds the token from the request itself, then
 * falls back to Bearer entries in the Authorization header. It records the token, the set of all
 * tokens found, any error and a fallback session token. The static helpers all read this cache
 * through getToken, which does the work only on its first call per request. service runs
 * authentificate, which sets no-cache headers, checks validity and, on failure, calls On401 to
 * redirect to the subclass's login URL with a goto back to the current request.
 */
package ru.org.dalbemex.servlets;

import com.iplanet.dpro.session.Session;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.geo.Client;
import ru.org.dalbemex.web.UIRequestWrapper;

public class Authentificate extends BaseServlet {
    private static final long serialVersionUID = 1L;
    static final Logger logger = LoggerFactory.getLogger( Authentificate.class.getName() );

    /* return login url: must be overridden */
    public String getLoginURL(ServletRequest req)
    {
    	// On401 catches this, so a subclass that does not override this method answers with a
    	// plain 401 error carrying this message instead of a redirect.
    	throw new RuntimeException("need ovveride: public String getLoginURL(ServletRequest req)");
    }

    /* return actual request url */
    public static String getRequestURL(ServletRequest req)
    {
        return (((HttpServletRequest) req).getRequestURL().toString()) +
            (((HttpServletRequest) req).getQueryString() == null?"":"?"+((HttpServletRequest) req).getQueryString());
    }

    /* return tokens set from request scope */
    @SuppressWarnings("unchecked")
    public static Set<SSOToken> getTokens(ServletRequest req) {
        // The set is created lazily and stored in the request, so every later call in the same
        // request shares and adds to the same instance.
        Set<SSOToken> tokens = (Set<SSOToken>)req.getAttribute(SSOToken.class.getName().concat(".set"));
        if (tokens == null) {
            tokens = new HashSet<SSOToken>();
            req.setAttribute(SSOToken.class.getName().concat(".set"), tokens);
        }
        return tokens;
    }

    /* return token from request scope */
    public static SSOToken getToken(ServletRequest req)
    {
        if (req == null) {
            return null;
        }

        // The ".tested" marker is set before any lookup, so later calls in the same request return
        // the cached result, even null, without retrying.
        if (req.getAttribute(SSOToken.class.getName() + ".tested") == null) {
            String sid = null;
            try {
                req.setAttribute(SSOToken.class.getName() + ".tested", true);

                try {
                    // Any failure here falls through to the Authorization header path below.
                    setToken(req, SSOTokenManager.getInstance().createSSOToken((HttpServletRequest) req));
                } catch (Exception e) {
                    String authorizationList = ((HttpServletRequest) req).getHeader("Authorization");
                    if (StringUtils.isNotBlank(authorizationList)) {
                        // The header is split on commas or semicolons, and duplicates are dropped,
                        // so iteration order is undefined. An entry not starting with "Bearer"
                        // (any case) throws and ends the loop, but tokens already set by earlier
                        // entries stay in place.
                        for(String authorization: new HashSet<String>(Arrays.asList(authorizationList.split(",|;")))) {
                            authorization = StringUtils.stripToEmpty(authorization);
                            if (StringUtils.startsWithIgnoreCase(authorization, "Bearer")) {
                                // Strips "Bearer" and the whitespace after it, URL-decodes the
                                // rest, then turns any literal "%2A" left after decoding into "*".
                                // sid is kept so the outer catch can record which value failed.
                                sid = URLDecoder.decode(authorization.replaceFirst("Bearer\\s+", ""), "UTF-8").replace("%2A", "*");
                                setToken(req, SSOTokenManager.getInstance().createSSOToken(sid, req.getRemoteAddr()));
                            } else {
                                throw new SSOException("unknown "+authorization);
                            }
                        }
                    }
                    // The original request-path exception is rethrown only when no header token
                    // was collected, so a header success hides it.
                    if (getTokens(req).isEmpty()){
                        throw e;
                    }
                }

                if(logger.isDebugEnabled()){
                    logger.debug("authentificate as {}", getUserPrincipal(req));
                }
            } catch (Exception e) {
                // sid is null when the failure came from the request path; getError later returns
                // the stored exception.
                req.setAttribute(SSOToken.class.getName() + ".error.sid", sid);
                req.setAttribute(SSOToken.class.getName() + ".error", e);
                try {
                    // This is a best-effort fallback: if a session is found by sid or by request,
                    // its token goes under ".bad" for getTokenBad. Any error here is ignored.
                    Session session = Session.getSession(sid != null ? new SessionID(sid) : new SessionID((HttpServletRequest) req));
                    if (session != null) {
                        req.setAttribute(SSOToken.class.getName() + ".bad", SSOTokenManager.getInstance().createSSOToken(session.getID().toString()));
                    }
                } catch (Exception e1) {;}
            }
        }
        // This is the token most recently stored by setToken, or null if no attempt succeeded.
        return (SSOToken) req.getAttribute(SSOToken.class.getName());
    };

    /* return token from header cookie from request scope */
    public static SSOToken getTokenBad(ServletRequest req) {
        // The second getToken call only reads the cached attribute.
        return getToken(req) == null ? (SSOToken)req.getAttribute(SSOToken.class.getName() + ".bad") : getToken(req);
    }

    /* return exception from request scope after call getToken */
    public static Exception getError(ServletRequest req)
    {
        if (req == null) {return null;}
        if (req.getAttribute(SSOToken.class.getName() + ".tested") == null) {
            // Runs the lookup if it has not happened yet, so the error attribute reflects this
            // request.
            getToken(req);
        }
        return (Exception) req.getAttribute(SSOToken.class.getName() + ".error");
    };

    /* return logged info from request scope for logger */
    public static String whois(ServletRequest req)
    {
        Principal p = ((HttpServletRequest) req).getUserPrincipal();
        Principal u = getUserPrincipal(req);
        // With container principal "svc" and token principal "bob", this gives "(svc behalf
        // bob/<client>)". With only "svc" it gives "(svc/<client>)", with only "bob"
        // "(bob/<client>)", and with neither "(anonymous/<client>)".
        return "(".concat(
            p != null ?
                p.getName().concat(u != null ? " behalf ":"") : u == null ? "anonymous":""
        ).concat(
            u != null && u.getName() != null ? u.getName() : ""
        ).concat(
            "/"
        ).concat(
            Client.get((HttpServletRequest) req).toString()
        ).concat(
            ")"
        );
    };

    /* return AMIdentity from request scope from SSOToken token */
    public static AMIdentity getIdentity(ServletRequest req) {
        SSOToken token = getToken(req);
        try {
            if (token == null) return null;
            // Identity lookup failures are logged at warn and reported as null.
            return IdUtils.getIdentity(token);
        } catch (Exception e) {
            logger.warn("getIdentity ", e);
            return null;
        }
    };

    /* return get service param value from request scope */
    public static String getService(ServletRequest req) {
        return UIRequestWrapper.getService(req);
    };

    /* set SSOToken to request scope */
    public static void setToken(ServletRequest req, SSOToken token) {
        if (req != null && token != null) {
            // Null arguments are ignored. The new token replaces the current one and joins the
            // set, and ".bad" is cleared because a good token now exists.
            req.setAttribute(SSOToken.class.getName(), token);
            getTokens(req).add(token);
            req.setAttribute(SSOToken.class.getName() + ".bad", null);
        }
    };

    /* return user Principal from SSOToken */
    /* see also HttpServletRequest.getUserPrincipal() */
    public static Principal getUserPrincipal(ServletRequest req)
    {
        Principal result;
        try {
            // An SSOException from getPrincipal yields null rather than propagating.
            result = getToken(req) == null ? null : getToken(req).getPrincipal();
        } catch (SSOException e) {
            result = null;
        }
        return result;
    };

    public boolean isValid(ServletRequest req) {
    	try {
	        SSOToken token = getToken(req);
	    	// Any Throwable from the lookup or the validity check counts as invalid.
	    	return token != null && SSOTokenManager.getInstance().isValidToken(token);
    	} catch (Throwable e) {
    	    return false;
    	}
    }

    /* Authentification: return true on success or error 401 on unauthorized */
    public boolean authentificate(ServletRequest req, ServletResponse res) throws IOException {
        // The no-cache headers are set before the check, so authenticated responses are not cached
        // either. A null response skips them.
        if (res != null) {
            ((HttpServletResponse) res).setHeader("Cache-Control", "no-cache,no-store,must-revalidate"); // HTTP 1.1.
            ((HttpServletResponse) res).setHeader("Pragma", "no-cache"); // HTTP 1.0.
            ((HttpServletResponse) res).setDateHeader("Expires", -1); // Proxies.
        }
        if (isValid(req)) {
            return true;
        }
        On401(req, res);
        return false;
    }

    /* 401 hander call sendRedirect to login */
    public void On401(ServletRequest req, ServletResponse res) throws IOException {
    	String url = null;

        // clearCache casts without a null check, so res must be non-null here.
        clearCache(res);

    	try{
    		url = getLoginURL(req);
    	} catch (Throwable e) {
            ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
            return;
    	}

        if (!url.contains("goto=")){
            if (url.contains("?")) {
                url +="&goto=";
            } else {
                url += "?goto=";
            }
            url += URLEncoder.encode(getRequestURL(req), "UTF-8");
        }
        if (logger.isDebugEnabled()) {
            logger.debug( "send for login to {}", url);
        }
        ((HttpServletResponse) res).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        ((HttpServletResponse) res).sendRedirect(url);
    }

    public static void clearCache(ServletResponse resp) {
        ((HttpServletResponse) resp).setHeader("Cache-Control", "no-cache, no-store"); // HTTP 1.1.
        ((HttpServletResponse) resp).setHeader("Pragma", "no-cache"); // HTTP 1.0.
        ((HttpServletResponse) resp).setDateHeader("Expires", -1); // Proxies.
    }

    /* control request: you can overwrite this method */
    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        // When authentication fails, On401 has already written the response, so BaseServlet's
        // service is skipped.
        if (authentificate(req, res)) {
            super.service(req, res);
        }
    }

}
