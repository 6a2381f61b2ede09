package com.atlassian.atldocco;

import com.atlassian.plugin.PluginHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Both pages, served by the stand-in host on a free port, for its own plug-in and a test plug-in.
 */
public class DoccoServletTest
{
    /**
     * Shared by all tests: started once before them and stopped after them, so the tests must not
     * stop or restart it.
     */
    private static Server server;

    @BeforeClass
    public static void start() throws Exception
    {
        server = PluginHost.start(0, "src/test/resources/testplugin");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    private static String get(String path) throws Exception
    {
        // Port 0 was asked for at start, so the port actually bound is read back from the first
        // connector.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // For a not-found reply, openStream throws FileNotFoundException, which is what
        // unknownModuleIsNotFound expects.
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/plugins/servlet/docco" + path).openStream())
        {
            return IOUtils.toString(in, "UTF-8");
        }
    }

    private static void assertInOrder(String page, String... parts)
    {
        // Each part is searched from the end of the previous match, so parts must appear in this
        // order without overlapping; for example "ab" then "b" passes on "abb" but fails on "ab".
        int at = 0;
        for (String part : parts)
        {
            int next = page.indexOf(part, at);
            // On failure the message names the part, the offset the search started from and the
            // whole page.
            assertTrue("'" + part + "' after " + at + " in " + page, next >= 0);
            at = next + part.length();
        }
    }

    @Test
    public void listsModulesGroupedByPluginInKeyOrder() throws Exception
    {
        // a.test sorts before com.atlassian.atl-docco, so the test plug-in's group and its modules
        // come first.
        assertInOrder(get(""),
            "a.test (Test plug-in)",
            "<a href=\"/plugins/servlet/docco/a.test:widgets/doc.html\">a.test:widgets</a>",
            "a.test:extras/doc.html",
            "com.atlassian.atl-docco (",
            "com.atlassian.atl-docco:docco-client/doc.html",
            "com.atlassian.atl-docco:docco-ss/doc.html");
    }

    @Test
    public void showsAModuleWithItsResourcesAsSections() throws Exception
    {
        // After the heading come the dependencies, the siblings from the same plug-in, and the
        // resources grouped by type, each with its download link; comments are rendered as HTML,
        // and code is escaped, as the &lt; shows.
        assertInOrder(get("/a.test:widgets/doc.html"),
            "<h1>a.test:widgets</h1>",
            "Dependencies", "com.atlassian.atl-docco:docco-client",
            "Siblings", "<a href=\"/plugins/servlet/docco/a.test:extras/doc.html\">a.test:extras</a>",
            "Javascript", "widget.js", "href=\"/download/resources/a.test:widgets/widget.js\"",
            "<td class=\"docs\"><p>Draws a <b>widget</b>.</p>",
            "<pre class=\"javascript\">function widget() { return 1 &lt; 2; }",
            "legacy.js", "<p>Read from the web root.</p>", "var legacy = true;",
            "Styles", "widget.css", "Wide.</p>", "<pre class=\"css\">.w { width: 100%; }",
            "Soy");
    }

    @Test(expected = FileNotFoundException.class)
    public void unknownModuleIsNotFound() throws Exception
    {
        get("/a.test:nope/doc.html");
    }
}
