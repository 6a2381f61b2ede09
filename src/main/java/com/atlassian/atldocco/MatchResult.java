/*
 * Pairs a successful matcher, which supplies the match end, with the text of the chosen group,
 * which the parser takes as the comment.
 */
package com.atlassian.atldocco;

import java.util.regex.Matcher;

public class MatchResult
{
    private final Matcher m;
    private String contents;

    public MatchResult(Matcher m, String group)
    {
        this.m = m;
        this.contents = group;
    }

    public String contents()
    {
        return contents;
    }

    public int end()
    {
        return m.end();
    }
}
