package com.atlassian.plugin;

/**
 * Stand-in of the host's plug-in API: a module that a plug-in's descriptor declares.
 */
public interface ModuleDescriptor<T>
{
    /**
     * "pluginKey:moduleKey".
     */
    String getCompleteKey();

    String getPluginKey();

    Plugin getPlugin();
}
