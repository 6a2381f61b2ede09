package com.atlassian.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's plug-in API: a loaded plug-in, which reads its resources through its own
 * class loader.
 */
public class Plugin
{
    private final String key;
    private final String name;
    private final ClassLoader classLoader;
    private final List<ModuleDescriptor<?>> moduleDescriptors = new ArrayList<ModuleDescriptor<?>>();

    public Plugin(String key, String name, ClassLoader classLoader)
    {
        this.key = key;
        this.name = name;
        this.classLoader = classLoader;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public List<ModuleDescriptor<?>> getModuleDescriptors()
    {
        return moduleDescriptors;
    }

    /**
     * A leading slash is dropped, as class loaders take names relative to their root.
     */
    public InputStream getResourceAsStream(String name)
    {
        return classLoader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    }
}
