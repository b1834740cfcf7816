/*
 * Puts key=value settings, separated by semicolons and newlines, into a context parameter named
 * after CustomProperties, runs its startup hook and checks that they become system properties with
 * spaces trimmed, that one already set keeps its value and that a Password value is masked in the
 * log.
 */
package ru.org.dalbemex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

class CustomPropertiesTest {
    @Test
    void contextParameterBecomesSystemProperties() {
        MockServletContext context = new MockServletContext();
        context.addInitParameter(CustomProperties.class.getName(), "\n\ttest.applied = ctx;\n\ttest.existing=ctx;\n\ttest.db.Password=s3cret\n");
        System.setProperty("test.existing", "sys");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log is read from System.err, so it is captured here and put back in finally even if
        // startup throws.
        System.setErr(new PrintStream(log, true));
        try {
            new CustomProperties().contextInitialized(new ServletContextEvent(context));
        } finally {
            System.setErr(err);
        }
        assertEquals("ctx", System.getProperty("test.applied"));
        assertEquals("sys", System.getProperty("test.existing"));
        assertEquals("s3cret", System.getProperty("test.db.Password"));
        assertTrue(log.toString().contains("test.db.Password=hidden"));
        assertFalse(log.toString().contains("s3cret"));
    }
}
