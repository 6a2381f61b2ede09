/*
 * Tries one pattern only at the start of the input and reports the chosen group and where the
 * match ends. The static lookingAt tries a whole array of matchers.
 */
package com.atlassian.atldocco;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TokenMatcher
{
    private final Pattern p;
    private final int group;

    public TokenMatcher(Pattern p, int group)
    {
        this.p = p;
        this.group = group;
    }

    public MatchResult lookingAt(CharSequence input)
    {
        Matcher m = p.matcher(input);
        if (m.lookingAt())
        {
            return new MatchResult(m, m.group(group));
        } else
        {
            return null;
        }
    }

    public static TokenMatcher[] list(TokenMatcher... list)
    {
        return list;
    }

    /**
     * The first matcher in array order that matches wins; the result is null when none does.
     */
    public static MatchResult lookingAt(TokenMatcher[] matchers, CharSequence input)
    {
        for (TokenMatcher matcher : matchers)
        {
            MatchResult m = matcher.lookingAt(input);
            if (m != null)
            {
                return m;
            }
        }
        return null;
    }
}
