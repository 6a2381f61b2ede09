/*
 * Rewrites text by replacing every match of one pattern with a replacement string, in which
 * $1-style group references apply; list gathers several replacers into an array.
 */
package com.atlassian.atldocco;

import java.util.regex.Pattern;

public class Replacer
{
    private final Pattern p;
    private final String replacement;

    public static Replacer[] list(Replacer... list)
    {
        return list;
    }

    public Replacer(Pattern p, String replacement)
    {
        this.p = p;
        this.replacement = replacement;
    }

    public CharSequence replace(CharSequence in)
    {
        return p.matcher(in).replaceAll(replacement);
    }
}
