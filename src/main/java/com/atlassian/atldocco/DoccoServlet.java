/*
 * Serves HTML documentation pages for enabled web-resource modules, rendered through Soy
 * templates. doGet reads the path. A path of the form "<module key>/doc.html" looks up that
 * module, loads each downloadable resource's text and splits it into comment and code sections
 * with CodeParser. Any other path lists every enabled web-resource module, grouped by plugin,
 * without reading resource text. from(recurse) converts a module descriptor into a
 * WebResourceModule, and recurse chooses between those two depths. The inner classes carry the
 * data the templates read through getters.
 */
package com.atlassian.atldocco;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.servlet.ServletContextFactory;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class DoccoServlet extends HttpServlet
{
    private final WebResourceManager wrm;
    private final SoyTemplateRenderer soyRenderer;
    private final PluginAccessor pluginAccessor;
    private final ServletContextFactory servletContextFactory;

    /**
     * Returns a converter. With recurse true each resource's text is read and parsed; with false
     * only the descriptors are wrapped, so the listing page opens no resource files.
     */
    public Function<WebResourceModuleDescriptor, WebResourceModule> from(final boolean recurse)
    {
        return new Function<WebResourceModuleDescriptor, WebResourceModule>()
        {
            @Override
            public WebResourceModule apply(final WebResourceModuleDescriptor from)
            {
                return new WebResourceModule(
                    from,
                    toWebResources(from, getResources(from), recurse)
                );
            }
        };
    }

    private Iterable<ResourceDescriptor> getResources(WebResourceModuleDescriptor module)
    {
        // Keeps only descriptors whose type is "download"; the result is a lazy filtered view over
        // the module's descriptors.
        return Iterables.filter(module.getResourceDescriptors(), appropriate());
    }

    private Predicate<ResourceDescriptor> appropriate()
    {
        return new Predicate<ResourceDescriptor>()
        {
            @Override
            public boolean apply(ResourceDescriptor input)
            {
                return input.getType().equals("download");
            }
        };
    }

    /**
     * Matches resources whose location ends with the given suffix, case-sensitively.
     */
    private Predicate<ResourceDescriptor> ofType(final String type)
    {
        return new Predicate<ResourceDescriptor>()
        {
            @Override
            public boolean apply(ResourceDescriptor input)
            {
                return input.getLocation().endsWith(type);
            }
        };
    }

    private List<WebResource> toWebResources(final WebResourceModuleDescriptor module, Iterable<ResourceDescriptor> resources, final boolean recurse)
    {
        Function<ResourceDescriptor,WebResource> t = new Function<ResourceDescriptor, WebResource>()
        {
            @Override
            public WebResource apply(ResourceDescriptor from)
            {
                // Reads the resource and parses it with the same comment rules whatever its file
                // type. The raw text and the sections are both kept.
                if (recurse)
                {
                    String content = getContentOfResource(module, from);
                    CodeParser p = CodeParser.codeParser(from.getLocation());
                    List<CodeParser.Section> sections = p.parse(content);
                    return new WebResource(module, from, content, sections);
                } else
                {
                    return new WebResource(from);
                }
            }
        };
        // Iterables.transform is lazy. Copying into a list applies the converter once per resource
        // here, instead of reading and parsing again on each pass over the result.
        return Lists.newArrayList(Iterables.transform(resources, t));
    }

    /**
     * One group of resources as the templates receive it; getResourcesByType sets the third value
     * to javascript, css or xml.
     */
    public static class ResourceList
    {
        private final List<WebResource> resources;
        private final String name;
        private final String synhitype;

        public ResourceList(List<WebResource> resources, String name, String synhitype)
        {
            this.resources = resources;
            this.name = name;
            this.synhitype = synhitype;
        }

        public List<WebResource> getResources()
        {
            return resources;
        }

        public String getName()
        {
            return name;
        }

        public String getSynhitype()
        {
            return synhitype;
        }
    }

    /**
     * Sorts one module's resources into script, style and Soy lists. It also records the module's
     * dependencies and the other web-resource modules of the same plugin.
     */
    public class WebResourceModule
    {
        final WebResourceModuleDescriptor module;
        final private List<WebResource> javascriptResources = new ArrayList<WebResource>();
        final private List<WebResource> styleResources = new ArrayList<WebResource>();
        final private List<WebResource> soyResources = new ArrayList<WebResource>();
        final private List<String> dependencies;
        final private List<String> siblings = new ArrayList<String>();

        public WebResourceModule(WebResourceModuleDescriptor wrmd, List<WebResource> resources)
        {
            // Siblings are the complete keys of every other web-resource module in the owning
            // plugin; the module itself is excluded by key comparison.
            for (ModuleDescriptor<?> md : wrmd.getPlugin().getModuleDescriptors())
            {
                String key = md.getCompleteKey();
                if (md instanceof WebResourceModuleDescriptor && !key.equals(wrmd.getCompleteKey()))
                {
                    siblings.add(key);
                }
            }
            this.dependencies = wrmd.getDependencies();
            this.module = wrmd;
            for (WebResource r : resources)
            {
                // Matching uses the lowercased location, so "A.JS" counts as script. The suffixes
                // exclude each other, so a resource lands in at most one list, and one with
                // another suffix, such as .png, lands in none.
                String loc = r.getRd().getLocation().toLowerCase();
                if (loc.endsWith(".js"))
                {
                    javascriptResources.add(r);
                }
                if (loc.endsWith(".css") || loc.endsWith(".less"))
                {
                    styleResources.add(r);
                }
                if (loc.endsWith(".soy")) {
                    soyResources.add(r);
                }
            }
        }

        public List<String> getSiblings()
        {
            return siblings;
        }

        public List<String> getDependencies()
        {
            return dependencies;
        }

        public String getCompleteKey()
        {
            return module.getCompleteKey();
        }

        /**
         * Built fresh on each call, always with three entries in the order Javascript, Styles,
         * Soy, empty lists included.
         */
        public List<ResourceList> getResourcesByType()
        {
            List<ResourceList> result = new ArrayList<ResourceList>();
            result.add(new ResourceList(javascriptResources, "Javascript", "javascript"));
            result.add(new ResourceList(styleResources, "Styles", "css"));
            result.add(new ResourceList(soyResources, "Soy", "xml"));
            return result;
        }
    }

    /**
     * One resource as shown to the templates. The full constructor serves a module's own page, and
     * the short one serves the listing.
     */
    public class WebResource
    {
        private final WebResourceModuleDescriptor module;
        final ResourceDescriptor rd;
        final String content;
        final List<CodeParser.Section> sections;
        private final String rawlink;

        public WebResource(WebResourceModuleDescriptor module, ResourceDescriptor rd, String content, List<CodeParser.Section> sections)
        {
            this.module = module;
            this.rd = rd;
            this.content = content;
            this.sections = sections;
            String URL_PREFIX = "/download/resources";
            // The raw download path joins the fixed prefix, the module's complete key and the
            // resource name with slashes.
            this.rawlink = URL_PREFIX + "/" + module.getCompleteKey() + "/" + rd.getName();
        }

        /**
         * Listing form: content is empty and sections, module and raw link are null, so
         * getDoccoSections and getRawlink return null here.
         */
        public WebResource(ResourceDescriptor rd)
        {
            this.rd = rd;
            this.content = "";
            this.sections = null;
            this.module = null;
            this.rawlink = null;
        }

        public ResourceDescriptor getRd()
        {
            return rd;
        }

        public List<CodeParser.Section> getDoccoSections()
        {
            return sections;
        }

        public String getContent()
        {
            return content;
        }

        public String getRawlink()
        {
            return rawlink;
        }
    }

    /**
     * A plugin's key and name, plus the modules getPlugins adds to it in the order they are added.
     */
    public class PluginBean
    {
        private final String key;
        private final String name;
        private final List<WebResourceModule> modules = new ArrayList<WebResourceModule>();

        public PluginBean(Plugin plugin)
        {
            this.key = plugin.getKey();
            this.name = plugin.getName();
        }

        public void add(WebResourceModule module) { modules.add(module); }
        public String getKey() { return key; }
        public String getName() { return name; }

        public List<WebResourceModule> getModules()
        {
            return modules;
        }

    }

    public DoccoServlet(final WebResourceManager wrm, final SoyTemplateRenderer soyRenderer, final PluginAccessor pluginAccessor, final ServletContextFactory servletContextFactory)
    {
        this.wrm = wrm;
        this.soyRenderer = soyRenderer;
        this.pluginAccessor = pluginAccessor;
        this.servletContextFactory = servletContextFactory;
    }

    /**
     * Group 1 is everything before the final "/doc.html", and doGet uses it as the module's
     * complete key.
     */
    private static final Pattern VIEW_WR = Pattern.compile("^(.+)/doc.html$");
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        Map<String, Object> ctx = new HashMap<String, Object>();
        // Path info without its leading slash, never null.
        String pi = getPathInfo(req);
        Matcher viewWR = VIEW_WR.matcher(pi);
        if (viewWR.matches())
        {
            // The lookup covers enabled modules only. A null result, or a module of another kind,
            // fails the instanceof test and gives a 404.
            ModuleDescriptor<?> descriptor = pluginAccessor.getEnabledPluginModule(viewWR.group(1));
            if (!(descriptor instanceof WebResourceModuleDescriptor))
            {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            WebResourceModuleDescriptor module = (WebResourceModuleDescriptor) descriptor;
            // Full conversion: resource text is read and parsed here, and a read failure surfaces
            // as a RuntimeException from getContentOfResource.
            ctx.put("webresource", from(true).apply(module));
            renderSoy(resp, "JIRA.Docco.SS.wrPage", ctx);
        } else  {
            ctx.put("plugins", getPlugins());
            renderSoy(resp, "JIRA.Docco.SS.rootPage", ctx);
        }
    }

    private List<PluginBean> getPlugins()
    {
        List<WebResourceModuleDescriptor> webresources = pluginAccessor.getEnabledModuleDescriptorsByClass(WebResourceModuleDescriptor.class);
        // Keyed by plugin key, so the TreeMap returns plugins sorted by key; modules are appended
        // in the order the accessor lists them.
        Map<String, PluginBean> beans = new TreeMap<String, PluginBean>();
        // from(false) wraps descriptors without reading any resource text.
        for(WebResourceModule module : Lists.transform(webresources, from(false)))
        {
            PluginBean plugin = beans.get(module.module.getPluginKey());
            if (plugin == null)
            {
                // The first module of a plugin creates its bean, and later modules of that plugin
                // reuse it.
                plugin = new PluginBean(module.module.getPlugin());
                beans.put(module.module.getPluginKey(), plugin);
            }
            plugin.add(module);
        }
        return new ArrayList<PluginBean>(beans.values());
    }

    /**
     * A null path info, as for a request to the servlet root, becomes an empty string, which leads
     * to the listing page.
     */
    private String getPathInfo(HttpServletRequest req)
    {
        String pi = req.getPathInfo();
        if (pi == null)
        {
            pi = "";
        }
        if (pi.startsWith("/"))
        {
            pi = pi.substring(1);
        }
        return pi;
    }

    private void renderSoy(HttpServletResponse resp, String templateName, Map<String,Object> ctx) throws IOException, ServletException
    {
        // Asks the resource manager to include the docco-client web resource before the template
        // is rendered.
        wrm.requireResource("com.atlassian.atl-docco:docco-client");

        // Set before getWriter, because the servlet API applies the charset only to a writer
        // obtained after it is set.
        resp.setContentType("text/html; charset=UTF-8");

        try
        {
            PrintWriter out = resp.getWriter();
            out.print(soyRenderer.render("com.atlassian.atl-docco:docco-ss", templateName, ctx));
            out.flush();
        }
        catch (SoyException e)
        {
            // Template errors surface to the container as ServletException.
            throw new ServletException(e);
        }
    }

    private String getContentOfResource(WebResourceModuleDescriptor module, ResourceDescriptor rd)
    {
        try {
            final InputStream stream;
            // Resources whose source parameter is "webContextStatic" are read from the web
            // application's context; all others come from the owning plugin.
            if ("webContextStatic".equals(rd.getParameter("source")))
            {
                stream = servletContextFactory.getServletContext().getResourceAsStream(rd.getLocation());
            } else {
                stream = module.getPlugin().getResourceAsStream(rd.getLocation());
            }
            // Text is decoded as UTF-8. An IOException is rethrown unchecked, since the calling
            // Guava Function's apply cannot declare a checked exception.
            final String content = IOUtils.toString(stream, "UTF-8");
            stream.close();
            return content;
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
