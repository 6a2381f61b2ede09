/*
 * Holds one language's comment rules: block-comment matchers, the end-of-line marker pattern, an
 * optional ignore pattern and the cleanup replacements.
 */
package com.atlassian.atldocco;

import java.util.regex.Pattern;

public class Language
{
    public final TokenMatcher[] multilineComments;
    public final Pattern eolComment;
    public final Pattern commentIgnore;
    public final Replacer[] replacements;

    public Language(TokenMatcher[] multilineComments, String eolComment, Pattern commentIgnore, Replacer[] replacements)
    {
        this.multilineComments = multilineComments;
        this.replacements = replacements;
        // The marker goes into the regex as raw pattern text, without escaping.
        this.eolComment = Pattern.compile("\\s*"+eolComment+"\\s?");
        this.commentIgnore = commentIgnore;
    }

}
