package com.atlassian.soy.renderer;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;
import com.google.template.soy.SoyFileSet;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in of the host's Soy API. It compiles the .soy resources of a web-resource module with
 * Closure Templates and renders a template of them, the data's beans turned into Soy data through
 * their public getters (getCompleteKey gives the field completeKey).
 */
public class SoyTemplateRenderer
{
    private final PluginAccessor pluginAccessor;

    /**
     * Built directly from a plug-in accessor, unlike the host API, where SoyTemplateRenderer is an
     * interface the host implements.
     */
    public SoyTemplateRenderer(PluginAccessor pluginAccessor)
    {
        this.pluginAccessor = pluginAccessor;
    }

    public String render(String moduleCompleteKey, String templateName, Map<String, Object> data) throws SoyException
    {
        try
        {
            WebResourceModuleDescriptor module = (WebResourceModuleDescriptor) pluginAccessor.getEnabledPluginModule(moduleCompleteKey);
            SoyFileSet.Builder files = SoyFileSet.builder();
            // Only this module's own .soy resources are compiled. The .soy files of the modules it
            // depends on are not added, unlike the host renderer, which includes them.
            for (ResourceDescriptor rd : module.getResourceDescriptors())
            {
                if (rd.getLocation().endsWith(".soy"))
                {
                    try (InputStream in = module.getPlugin().getResourceAsStream(rd.getLocation()))
                    {
                        files.add(IOUtils.toString(in, "UTF-8"), rd.getLocation());
                    }
                }
            }
            @SuppressWarnings("unchecked")
            Map<String, ?> soyData = (Map<String, ?>) toSoyData(data);
            return files.build().compileToTofu().newRenderer(templateName).setData(soyData).render();
        }
        catch (Exception e)
        {
            throw new SoyException(e);
        }
    }

    private static Object toSoyData(Object value) throws Exception
    {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
        {
            return value;
        }
        if (value instanceof Map)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
            {
                map.put(e.getKey().toString(), toSoyData(e.getValue()));
            }
            return map;
        }
        if (value instanceof Iterable)
        {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (Iterable<?>) value)
            {
                list.add(toSoyData(item));
            }
            return list;
        }
        Map<String, Object> fields = new HashMap<String, Object>();
        for (PropertyDescriptor p : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors())
        {
            if (p.getReadMethod() != null)
            {
                fields.put(p.getName(), toSoyData(p.getReadMethod().invoke(value)));
            }
        }
        return fields;
    }
}
