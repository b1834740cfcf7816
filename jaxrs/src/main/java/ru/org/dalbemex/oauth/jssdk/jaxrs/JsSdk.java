/*
 * Serves a browser login SDK under /oauthjssdk: two endpoints render Jersey MVC templates, and one
 * returns a bundled script with this server's base URL filled in.
 */
package ru.org.dalbemex.oauth.jssdk.jaxrs;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.server.mvc.Viewable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/oauthjssdk")
public class JsSdk {

	static final Logger logger = LoggerFactory.getLogger(JsSdk.class);

	@GET
	@Path("/plugin/auth")
	@Consumes(MediaType.WILDCARD)
	@Produces(MediaType.TEXT_HTML)
	public Response loginButton() {
		return Response.ok().entity(new Viewable("/iframe-login-btn")).build();
	}

	@GET
	@Path("/sdk.js")
	@Consumes(MediaType.WILDCARD)
	@Produces("application/javascript")
	public Response jssdk(@Context final ServletContext context,
			@Context final HttpServletRequest request) {
		// The path is relative to the web application root, and the script sits under WEB-INF,
		// which the container does not serve directly.
		final InputStream jsStream = context
				.getResourceAsStream("WEB-INF/oauthjssdk/js/sdk.js");
		// default ports are left out of the base URL substituted into the script
		final String serverPath = request.getScheme() + "://"
				+ request.getServerName()
				+ (request.getServerPort() != 80 && request.getServerPort() != 443 ? ":"
						+ request.getServerPort()
						: "") + request.getContextPath();
		String js = null;
		try (jsStream) {
			js = IOUtils.toString(jsStream, "UTF-8");
			js = js.replaceAll("\\{\\{serverpath\\}\\}", serverPath);
		} catch (IOException e) {
			// On a read failure js stays null, so the reply is still 200 but carries no body.
			e.printStackTrace();
		}
		return Response.ok().entity(js).build();
	}

	@GET
	@Path("/sample")
	@Consumes(MediaType.WILDCARD)
	@Produces(MediaType.TEXT_HTML)
	public Response sample() {
		return Response.ok().entity(new Viewable("/example-page")).build();
	}

}
