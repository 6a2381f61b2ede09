package com.atlassian.plugin.webresource;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.elements.ResourceDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's plug-in API: a web-resource module, with its resources and the complete
 * keys of the modules it depends on.
 */
public class WebResourceModuleDescriptor implements ModuleDescriptor<Void>
{
    private final Plugin plugin;
    private final String key;
    private final List<ResourceDescriptor> resourceDescriptors = new ArrayList<ResourceDescriptor>();
    private final List<String> dependencies = new ArrayList<String>();

    public WebResourceModuleDescriptor(Plugin plugin, String key)
    {
        this.plugin = plugin;
        this.key = key;
    }

    public String getCompleteKey()
    {
        return plugin.getKey() + ":" + key;
    }

    public String getPluginKey()
    {
        return plugin.getKey();
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    public List<ResourceDescriptor> getResourceDescriptors()
    {
        return resourceDescriptors;
    }

    public List<String> getDependencies()
    {
        return dependencies;
    }
}
