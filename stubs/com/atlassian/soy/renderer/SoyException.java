package com.atlassian.soy.renderer;

/**
 * Stand-in of the host's Soy API: a template that could not be compiled or rendered.
 */
public class SoyException extends Exception
{
    public SoyException(Throwable cause)
    {
        super(cause);
    }
}
