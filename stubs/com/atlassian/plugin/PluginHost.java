package com.atlassian.plugin;

import com.atlassian.atldocco.DoccoServlet;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in of the host application: loads the project's own plug-in from the classpath and each
 * plug-in folder or jar given, then serves the project's servlet with Jetty on 127.0.0.1, at the
 * port of the system property "port" (8080 when unset). Its web root is the folder it is started in.
 */
public class PluginHost
{
    public static void main(String[] args) throws Exception
    {
        start(Integer.getInteger("port", 8080), args).join();
    }

    public static Server start(int port, String... pluginPaths) throws Exception
    {
        List<Plugin> plugins = new ArrayList<Plugin>();
        Element own = load(PluginHost.class.getClassLoader(), plugins);
        for (String path : pluginPaths)
        {
            load(new URLClassLoader(new URL[] { new File(path).toURI().toURL() }, null), plugins);
        }
        PluginAccessor accessor = new PluginAccessor(plugins);
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(System.getProperty("user.dir"));
        DoccoServlet servlet = new DoccoServlet(new WebResourceManager(), new SoyTemplateRenderer(accessor), accessor, context::getServletContext);
        String urlPattern = own.getElementsByTagName("url-pattern").item(0).getTextContent().trim();
        context.addServlet(new ServletHolder(servlet), "/plugins/servlet" + urlPattern);
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * Reads the plug-in's atlassian-plugin.xml: its key and name, and its web-resource modules with
     * their dependencies and resources.
     */
    private static Element load(ClassLoader loader, List<Plugin> plugins) throws Exception
    {
        Element root;
        try (InputStream in = loader.getResourceAsStream("atlassian-plugin.xml"))
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        Plugin plugin = new Plugin(root.getAttribute("key"), root.getAttribute("name"), loader);
        // Only web-resource modules are read, and every other module type in the descriptor is
        // skipped, unlike a real host, which loads all the module types it supports.
        for (Element wr : elements(root, "web-resource"))
        {
            WebResourceModuleDescriptor module = new WebResourceModuleDescriptor(plugin, wr.getAttribute("key"));
            for (Element dependency : elements(wr, "dependency"))
            {
                module.getDependencies().add(dependency.getTextContent().trim());
            }
            for (Element resource : elements(wr, "resource"))
            {
                Map<String, String> params = new HashMap<String, String>();
                for (Element param : elements(resource, "param"))
                {
                    params.put(param.getAttribute("name"), param.getAttribute("value"));
                }
                module.getResourceDescriptors().add(new ResourceDescriptor(resource.getAttribute("type"),
                    resource.getAttribute("name"), resource.getAttribute("location"), params));
            }
            plugin.getModuleDescriptors().add(module);
        }
        plugins.add(plugin);
        return root;
    }

    private static List<Element> elements(Element parent, String tag)
    {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            result.add((Element) nodes.item(i));
        }
        return result;
    }
}
