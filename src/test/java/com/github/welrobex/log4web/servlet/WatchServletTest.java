package com.github.welrobex.log4web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.welrobex.log4web.LogWatcher;
import com.github.welrobex.log4web.cfg.LogWatcherConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;

public class WatchServletTest {

    private static final Server server = new Server();
    private static final LocalConnector connector = new LocalConnector(server);
    private static final Logger logger = Logger.getLogger("test");

    @BeforeClass
    public static void start() throws Exception {
        new ServletContextHandler(server, "/").addServlet(WatchServlet.class, "/logging/*");
        server.addConnector(connector);
        server.start();
    }

    private static String get(String uri) throws Exception {
        return connector.getResponse("GET /logging" + uri + " HTTP/1.0\r\n\r\n");
    }

    private static JsonNode watch(Object since) throws Exception {
        String response = get("/watch?since=" + since);
        // Skips the headers by parsing from the first brace, which relies on the body being a JSON
        // object.
        return new ObjectMapper().readTree(response.substring(response.indexOf('{')));
    }

    @Test
    public void servesRedirectPageAndNotFound() throws Exception {
        assertTrue(get("").matches("(?s)HTTP/1.1 302 .*/logging/\r\n.*"));
        assertTrue(get("/").matches("(?s)HTTP/1.1 200 .*text/html.*"));
        assertTrue(get("/nothing.css").startsWith("HTTP/1.1 404 "));
    }

    @Test
    public void watchReturnsNewEventsAtThreshold() throws Exception {
        // The first call only fetches the current last id, so the next poll returns just the two
        // events logged below.
        JsonNode watch = watch(0);
        logger.info("one");
        logger.warn("two", new IllegalStateException("broken"));
        watch = watch(watch.get("last"));
        assertEquals("[INFO, WARN][test, test][one, two]", watch.findValuesAsText("level").toString()
                + watch.findValuesAsText("logger") + watch.findValuesAsText("message"));
        assertTrue(watch.findValue("stack").asText().contains("broken"));
        // With no events since the previous poll, the docs array is empty.
        assertEquals(0, watch(watch.get("last")).get("docs").size());
        get("/?set=warn");
        get("/?set=loud");
        // With the threshold at WARN, INFO is dropped and ERROR is recorded; the rejected name
        // loud leaves WARN in place, as the assertion below checks.
        logger.info("below");
        logger.error("above");
        watch = watch(watch.get("last"));
        get("/?set=all");
        assertEquals("WARN[above]", watch.get("threshold").asText() + watch.findValuesAsText("message"));
    }

    @Test
    public void levelSetsLoggerLevelSeenInLoggers() throws Exception {
        // Each response is checked by its body after the last header line break.
        assertTrue(get("/level?set=test:debug").endsWith("\r\nOK"));
        assertTrue(get("/loggers").contains("{\"name\":\"test\",\"level\":\"DEBUG\"}"));
        assertTrue(get("/level?set=test:loud").endsWith("\r\nIllegal level"));
        assertTrue(get("/level?set=nocolon").endsWith("\r\nIllegal request"));
    }

    @Test
    public void historyKeepsSizeEvents() throws Exception {
        // A fresh watcher starts its ids at 0, so only the three events below count: they get ids
        // 1-3, and a capacity of 2 keeps ids 2 and 3.
        LogWatcher<?> watcher = LogWatcher.newRegisteredLogWatcher(new LogWatcherConfig(true, "test", null, 2));
        logger.info("1");
        logger.info("2");
        logger.info("3");
        AtomicBoolean found = new AtomicBoolean(false);
        watcher.getHistory(1, found);
        // Id 1 was evicted, so since=1 is not found; id 2 is the oldest kept, so since=2 is.
        assertTrue(!found.get());
        watcher.getHistory(2, found);
        assertTrue(found.get());
    }

}
