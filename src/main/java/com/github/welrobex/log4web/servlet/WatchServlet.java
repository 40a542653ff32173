/*
 * Serves a browser console for a log watcher. GET requests are routed by path info to one of three
 * kinds of handler: static files read from the classpath under a fixed folder, JSON endpoints that
 * report recent history or known loggers, or endpoints that change the watcher's threshold or a
 * category's level. One watcher is created in init and held in a field that every request reads.
 * doGet dispatches to writeResource, doGetHistory and doGetLoggers. The last two serialize a map
 * of watcher name, levels, threshold and last event, plus their own payload, with Jackson.
 */
package com.github.welrobex.log4web.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.welrobex.log4web.LogWatcher;
import com.github.welrobex.log4web.LoggerInfo;
import com.github.welrobex.log4web.cfg.LogWatcherConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WatchServlet extends HttpServlet {

    /**
     * Classpath folder put before request paths; the leading slash of path info is kept, so
     * "/app.js" loads "support/app.js".
     */
    private final String resourcePath = "support";

    private LogWatcher<?> watcher;

    @Override
    public void init() throws ServletException {
        LogWatcherConfig config = new LogWatcherConfig(true, null, null, 500);
            // Runs once before requests are served; doGet and its helpers read this field without
            // a null check.
            watcher = LogWatcher.newRegisteredLogWatcher(config);
    }

    @Override
    protected void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws ServletException, IOException {
        String path = httpRequest.getPathInfo();
        // With no path info, the request is redirected to the same URL with a trailing slash, so
        // it reaches the "/" branch.
        if (null == path) {
            String redirectUrl = httpRequest.getContextPath() + httpRequest.getServletPath() + "/";
            httpResponse.sendRedirect(redirectUrl);
            return;
        }

        httpResponse.setCharacterEncoding("UTF-8");
        if ("/".equals(path)) {
            // The optional level is compared in upper case, and an unknown value is ignored; the
            // page renders either way.
            String level = httpRequest.getParameter("set");
            if (null != level && watcher.getAllLevels().contains(level.toUpperCase())) {
                watcher.setThreshold(level.toUpperCase());
            }

            httpResponse.setContentType("text/html");
            writeResource(resourcePath + "/logging.html", httpResponse);
        } else if ("/watch".equals(path)) {
            doGetHistory(httpRequest, httpResponse);
        } else if ("/loggers".equals(path)) {
            doGetLoggers(httpRequest, httpResponse);
        } else if ("/level".equals(path)) {
            String set = httpRequest.getParameter("set");
            // The parameter is expected as "category:level". For example, "com.app:debug" gives
            // index 7, category "com.app" and level "debug". A missing colon gives -1, and an
            // empty category gives 0; both fall to "Illegal request". The level is checked in
            // upper case but passed on as given.
            int index = null != set ? set.indexOf(':') : -1;
            if (0 < index) {
                String category = set.substring(0, index);
                String level = set.substring(index + 1);
                if (watcher.getAllLevels().contains(level.toUpperCase())) {
                    watcher.setLogLevel(category, level);
                    httpResponse.getWriter().write("OK");
                } else {
                    httpResponse.getWriter().write("Illegal level");
                }
            } else {
                httpResponse.getWriter().write("Illegal request");
            }
        } else if (path.endsWith(".html")) {
            httpResponse.setContentType("text/html");
            writeResource(resourcePath+path, httpResponse);
        } else if (path.endsWith(".css")) {
            httpResponse.setContentType("text/css");
            writeResource(resourcePath+path, httpResponse);
        } else if (path.endsWith(".js")) {
            httpResponse.setContentType("text/javascript");
            writeResource(resourcePath+path, httpResponse);
        } else if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".gif") || path.endsWith(".ico")) {
            writeResource(resourcePath+path, httpResponse);
        }
    }

    protected void writeResource(final String internalPath, HttpServletResponse response) throws IOException{
        // The file is looked up through the servlet class's loader; a missing file gives null and
        // a 404.
        InputStream in = this.getClass().getClassLoader().getResourceAsStream(internalPath);
        if (null != in) {
            try {
                byte[] buffer = new byte[1024];
                ServletOutputStream out = response.getOutputStream();
                int readed;
                // read returns -1 only at end of stream, so a zero-byte read keeps the loop going.
                while(-1 < (readed = in.read(buffer))) {
                    out.write(buffer, 0, readed);
                }
                out.flush();
            } finally {
                // A failure to close is swallowed, so it cannot replace an exception from the copy
                // or fail a response already written.
                try {
                    in.close();
                } catch (IOException e) {}
            }
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void doGetHistory(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws ServletException, IOException {
        String sinceStr = httpRequest.getParameter("since");
        // A missing, empty or non-numeric since falls back to 0.
        long since = resolveLong(sinceStr, 0);

        // This flag is handed to getHistory to fill in, and its value is not read afterwards.
        AtomicBoolean foundRef = new AtomicBoolean(false);
        List<Map<String, Object>> history = watcher.getHistory(since, foundRef);

        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("watcher", watcher.getName());
        ret.put("levels", watcher.getAllLevels());
        ret.put("threshold", watcher.getThreshold());
        ret.put("last", watcher.getLastEvent());
        ret.put("docs", history);

        // The map is a HashMap, so the order of keys in the JSON is not fixed.
        String json = new ObjectMapper().writeValueAsString(ret);
        httpResponse.setCharacterEncoding("UTF-8");
        httpResponse.setContentType("text/plain; charset=UTF-8");
        httpResponse.getWriter().write(json);
    }

    private void doGetLoggers(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws ServletException, IOException {
        Collection<LoggerInfo> loggers = watcher.getAllLoggers();

        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("watcher", watcher.getName());
        ret.put("levels", watcher.getAllLevels());
        ret.put("threshold", watcher.getThreshold());
        ret.put("last", watcher.getLastEvent());
        ret.put("loggers", loggers);

        String json = new ObjectMapper().writeValueAsString(ret);
        httpResponse.setCharacterEncoding("UTF-8");
        httpResponse.setContentType("text/plain; charset=UTF-8");
        httpResponse.getWriter().write(json);
    }

    private long resolveLong(String value, long def) {
        try {
            // Null and empty input are checked before parsing, so only malformed text reaches the
            // catch; for example, "abc" returns def.
            return (null != value && !value.isEmpty()) ? Long.parseLong(value) : def;
        } catch (NumberFormatException ex) {
            return def;
        }
    }

}
