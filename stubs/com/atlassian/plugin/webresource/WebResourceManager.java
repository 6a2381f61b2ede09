package com.atlassian.plugin.webresource;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in of the host's plug-in API: records the web-resource modules that pages require. The
 * stand-in host decorates no page with them.
 */
public class WebResourceManager
{
    private final Set<String> required = new LinkedHashSet<String>();

    public void requireResource(String moduleCompleteKey)
    {
        required.add(moduleCompleteKey);
    }
}
