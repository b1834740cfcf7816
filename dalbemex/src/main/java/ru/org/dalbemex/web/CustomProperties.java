/*
 * At web-app startup, reads the revision via Version, then logs every system property sorted by
 * key, masking values whose key contains "password". It then parses a context init parameter named
 * after this class as "key=value;..." pairs and sets each one as a system property. A value
 * already set in the system properties wins over the one in the parameter. Shutdown does nothing.
 */
package ru.org.dalbemex.web;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Application Lifecycle Listener implementation class
 * <listener>
 * <display-name>Auth</display-name>
 * <listener-class>ru.org.dalbemex.web.CustomProperties</listener-class>
 * </listener>
 * <context-param>
 * <param-name>ru.org.dalbemex.web.CustomProperties</param-name>
 * <param-value>
 *	param=value; ...
 * </param-value>
 * </context-param>
 *
 */

public class CustomProperties implements ServletContextListener{
    final static Logger logger = LoggerFactory.getLogger( CustomProperties.class );

	public void contextInitialized(ServletContextEvent sce){
	    ServletContext c = sce.getServletContext();
	    Version.getRevision(c);
        // show settings, passwords masked
        for (Map.Entry<Object,Object> v : new TreeMap<Object,Object>( System.getProperties() ).entrySet()) {
            // The key is lowercased for the check, so "DB_Password" is masked too.
            logger.info("settings: {}={}", v.getKey(), String.valueOf(v.getKey()).toLowerCase().contains("password") ? "hidden" : v.getValue());
        }
        if (c != null) {
		    String param = c.getInitParameter(CustomProperties.class.getName());
		    if (param != null) {
			    // Only newlines and tabs are removed, and each part is trimmed later. Duplicate
			    // entries collapse, and order is undefined. Example: "a=1;\n b=x=y" gives "a=1"
			    // and " b=x=y".
			    HashSet<String> keyvalues = new HashSet<String>(Arrays.asList(param.replace("\n", "").replace("\t", "").trim().split(";")));
			    for (String keyvalue: keyvalues) {
				    // The limit of 2 keeps any "=" inside the value, so b=x=y gives value "x=y".
				    // An entry without "=" has no pair[1] and throws, aborting startup processing.
				    String[] pair = keyvalue.split("=",2);
    					String key = pair[0].trim();
					// An existing property acts as the winner. For example, -Dk=x with parameter
					// k=y keeps x.
					String value = System.getProperty(key, pair[1].trim());
    					logger.info("{}={}", key, key.toLowerCase().contains("password")?"hidden":value);
					System.setProperty(key, value);
				}
			}
		}
	}
    /**
     * Properties set at startup are left in place.
     */
    public void contextDestroyed(ServletContextEvent sce){

    }
}
