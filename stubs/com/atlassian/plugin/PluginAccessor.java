package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's plug-in API: finds the modules of the loaded plug-ins, all of which are
 * enabled.
 */
public class PluginAccessor
{
    private final List<Plugin> plugins;

    public PluginAccessor(List<Plugin> plugins)
    {
        this.plugins = plugins;
    }

    /**
     * Returns null when no plug-in holds a module of that complete key.
     */
    public ModuleDescriptor<?> getEnabledPluginModule(String completeKey)
    {
        for (ModuleDescriptor<?> md : getEnabledModuleDescriptorsByClass(ModuleDescriptor.class))
        {
            if (md.getCompleteKey().equals(completeKey))
            {
                return md;
            }
        }
        return null;
    }

    /**
     * Every module of every plug-in counts as enabled here, while the real plug-in accessor leaves
     * out disabled plug-ins and modules.
     */
    public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass)
    {
        List<D> result = new ArrayList<D>();
        for (Plugin plugin : plugins)
        {
            for (ModuleDescriptor<?> md : plugin.getModuleDescriptors())
            {
                if (descriptorClass.isInstance(md))
                {
                    result.add(descriptorClass.cast(md));
                }
            }
        }
        return result;
    }
}
