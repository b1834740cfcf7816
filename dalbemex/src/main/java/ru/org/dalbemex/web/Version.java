/*
 * Reads Implementation-Version from the web app's META-INF/MANIFEST.MF through the servlet context
 * and logs it; a null context, an absent manifest or attribute, or a read error each give null.
 */
package ru.org.dalbemex.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version {
    final static Logger logger = LoggerFactory.getLogger( Version.class );

    /* return Implementation-Version of the web app's manifest, or null */
    public static String getRevision(ServletContext c) {
        if (c == null) {
            return null;
        }
        // try-with-resources skips closing a null stream, so an absent manifest reaches the null
        // check instead of failing.
        try (InputStream in = c.getResourceAsStream("/META-INF/MANIFEST.MF")) {
            String revision = in == null ? null : new Manifest(in).getMainAttributes().getValue("Implementation-Version");
            logger.info("revision: {}", revision);
            return revision;
        } catch (IOException e) {
            logger.warn("revision", e);
            return null;
        }
    }
}
