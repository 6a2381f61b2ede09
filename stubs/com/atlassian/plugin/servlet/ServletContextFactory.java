package com.atlassian.plugin.servlet;

import javax.servlet.ServletContext;

/**
 * Stand-in of the host's plug-in API: hands out the host's servlet context.
 */
public interface ServletContextFactory
{
    ServletContext getServletContext();
}
