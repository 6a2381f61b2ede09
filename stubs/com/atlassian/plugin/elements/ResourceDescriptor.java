package com.atlassian.plugin.elements;

import java.util.Map;

/**
 * Stand-in of the host's plug-in API: a resource element of a module, with its params.
 */
public class ResourceDescriptor
{
    private final String type;
    private final String name;
    private final String location;
    private final Map<String, String> params;

    /**
     * Takes plain values; the host class parses them from an XML element.
     */
    public ResourceDescriptor(String type, String name, String location, Map<String, String> params)
    {
        this.type = type;
        this.name = name;
        this.location = location;
        this.params = params;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getLocation()
    {
        return location;
    }

    public String getParameter(String key)
    {
        return params.get(key);
    }
}
