/*
 * Splits source text into comment and code tokens, then pairs each comment with the code that
 * follows it and renders the comment as Markdown. parse walks the input from front to back. At
 * each position it first tries the language's block-comment matchers; otherwise it takes one line
 * and splits off any end-of-line comment. cleanComment strips the comment markers, mergeCode joins
 * adjacent code tokens, and a final pass builds Section objects. codeParser supplies one fixed set
 * of slash-star and double-slash rules.
 */
package com.atlassian.atldocco;

import com.petebevin.markdown.MarkdownProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A literate programming-style documentation generator.
 */
public class CodeParser
{
    /**
     * Returns its varargs as an array, in the same way as Replacer.list and TokenMatcher.list.
     */
    static Pattern[] patterns(Pattern... patterns)
    {
        return patterns;
    }

    public static CodeParser codeParser(String location)
    {
        // Order matters: block comments are tried before runs of // lines, and
        // TokenMatcher.lookingAt takes the first that matches at the current position. For the
        // block matcher, group 1 is the text between the opening stars and the closing marker, and
        // the trailing \s+ also consumes the whitespace after the comment. The // matcher reports
        // group 0, so its markers are still in the text and are stripped later by the
        // replacements.
        TokenMatcher[] ml = TokenMatcher.list(
            // handle multi-line comments
            new TokenMatcher(Pattern.compile("[ \\t]*/\\*+(.*?)\\*/\\s+", Pattern.DOTALL), 1),
            // handle single line comments
            new TokenMatcher(Pattern.compile("([ \\t]*//.*(\r\n|\r|\n|$))+"), 0)
        );

        Language lang = new Language(ml, "//", null, Replacer.list(
            // strip out the comment line marker
            new Replacer(Pattern.compile("^\\s*//\\s", Pattern.MULTILINE), ""),
            new Replacer(Pattern.compile("^\\s*\\*\\s", Pattern.MULTILINE), ""),
            new Replacer(Pattern.compile("[ \\t]+$"), ""),
            // render jsdoc and javadoc stuff nice
            new Replacer(Pattern.compile("^[ \\t]*@(\\w+)(.*?)$", Pattern.MULTILINE), "<br class='jdoc'>__@$1__ $2"),
            new Replacer(Pattern.compile("^<br class='jdoc'>"), "")
        ));
        return new CodeParser(lang);
    }

    /**
     * Tokens are kept in source order; mergeCode merges code tokens, and comment tokens are never
     * merged.
     */
    enum TokType { comment, code }
    static class Token
    {
        public final TokType type;
        /**
         * Not final because mergeCode appends the following code text to it in place.
         */
        public String str;

        private Token(TokType type, String string)
        {
            this.type = type;
            str = string;
        }

        @Override
        public String toString()
        {
            return "Token{" +
                    "type=" + type +
                    ", str='" + str + '\'' +
                    '}';
        }
    }

    /**
     * One comment with the code after it; either part may be empty, and the Markdown HTML is
     * computed once in the constructor.
     */
    public static class Section
    {
        private final String comment;
        private final String code;
        private String markdownComment;

        public Section(String comment, String code)
        {
            MarkdownProcessor markdown = new MarkdownProcessor();
            this.comment = comment;
            this.markdownComment = markdown.markdown(comment);
            this.code = code;
        }

        public String getMarkdownComment()
        {
            return markdownComment;
        }

        public String getComment()
        {
            return comment;
        }

        public String getCode()
        {
            return code;
        }

        @Override
        public String toString()
        {
            return "Section{" +
                    "comment='" + comment + '\'' +
                    ", code='" + code + '\'' +
                    '}';
        }
    }

    /**
     * find() on this always succeeds because $ matches at the end of input, so a last line without
     * a terminator is taken whole with an empty eol.
     */
    private static final Pattern EOL = Pattern.compile("\r\n|\r|\n|$");
    private final Language language;

    public CodeParser(Language language)
    {
        this.language = language;
    }

    /**
     * Parse the input, and return sections of comments associated with the code.
     */
    public List<Section> parse(CharSequence input)
    {
        List<Token> tokens = new ArrayList<Token>();
        Matcher eolComment = language.eolComment.matcher("");
        // while there is input left
        while (input.length() > 0)
        {
            // if we can consume a multiline comment
            MatchResult multiline = TokenMatcher.lookingAt(language.multilineComments, input);
            if (multiline != null)
            {
                String comment = multiline.contents();
                // A comment matched by commentIgnore is not consumed here; control falls through
                // and the same text is read one line at a time.
                if (ignoreComment(comment))
                {
                    // ignorable comments are handled line by line below
                } else
                {
                    comment = cleanComment(comment);
                    input = input.subSequence(multiline.end(), input.length());
                    tokens.add(new Token(TokType.comment, comment));
                    continue;
                }
            }
            // grab up to and including the next EOL
            Matcher eolMatcher = EOL.matcher(input);
            eolMatcher.find();
            // The line keeps its terminator, and every pass consumes at least one character, so
            // the loop ends.
            CharSequence line = input.subSequence(0, eolMatcher.end());
            String eol = eolMatcher.group();
            input = input.subSequence(eolMatcher.end(), input.length());
            // reuse the Matcher for speed.  Matching whats in this chunk, store the offset (if any) of where the comment starts
            eolComment.reset(line);
            // Splits at the first marker. For "x = 1; // set x\n" the comment is "set x\n" and the
            // code is "x = 1;\n", because \s* in the marker pattern also takes the space before
            // it.
            if (eolComment.find())
            {
                CharSequence comment = line.subSequence(eolComment.end(), line.length());
                line = line.subSequence(0, eolComment.start());
                // we have an eol comment, so split them
                comment = cleanComment(comment);
                // The comment token goes in before the code token, so a trailing comment ends up
                // above the code of its own line.
                tokens.add(new Token(TokType.comment, comment.toString()));
                // A whole-line // comment leaves only whitespace before the marker, which is
                // dropped instead of becoming a code token.
                if (!line.toString().trim().equals(""))
                {
                    tokens.add(new Token(TokType.code, line.toString() + eol));
                }
            } else
            {
                // nothing here.  This must be code.
                tokens.add(new Token(TokType.code, line.toString()));
            }
        }
        // now we have a list of tokens.  Lets merge adjacent code tokens
        tokens = mergeCode(tokens);
        // finally, convert this list to individual comments followed by their associated code
        List<Section> sections = new ArrayList<Section>();
        // After merging, no two code tokens are adjacent, so each comment takes at most one code
        // token. A comment followed by another comment gets empty code, and code with no comment
        // before it gets an empty comment. Example: [comment A, code X, comment B, comment C]
        // gives (A,X), (B,""), (C,"").
        for (int i = 0; i < tokens.size(); i++)
        {
            Token token = tokens.get(i);
            if (token.type == TokType.comment)
            {
                String code = "";
                if (i + 1 < tokens.size())
                {
                    Token next = tokens.get(i + 1);
                    if (next.type == TokType.code)
                    {
                        code = next.str;
                        // Skips the code token just attached so it is not emitted a second time.
                        i++;
                    }
                }
                sections.add(makeSection(token.str, code));
            } else
            {
                // code that has no comments
                sections.add(makeSection("", token.str));
            }
        }
        return sections;
    }

    /**
     * Applies every replacement in array order, each one working on the previous one's output.
     */
    private String cleanComment(CharSequence comment)
    {
        for (Replacer r : language.replacements)
        {
            comment = r.replace(comment);
        }
        return comment.toString();
    }

    /**
     * Adjacent code tokens become one: [code a, code b, comment c, code d] gives [code ab, comment
     * c, code d]. The first token of a run stays in the output and its str grows; the later tokens
     * of the run are dropped.
     */
    private List<Token> mergeCode(List<Token> tokens)
    {
        List<Token> output = new ArrayList<Token>();
        Token prev = null;
        for (Token t : tokens)
        {
            if (t.type == TokType.code && prev != null && prev.type == TokType.code)
            {
                prev.str += t.str;
            } else
            {
                output.add(t);
                prev = t;
            }
        }
        return output;
    }

    private Section makeSection(String comment, String code)
    {
        return new Section(comment, code);
    }

    /**
     * False when the language has no ignore pattern; otherwise the whole comment text must match,
     * not just a part of it.
     */
    private boolean ignoreComment(String comment)
    {
        Pattern p = language.commentIgnore;

        return p != null && p.matcher(comment).matches();
    }
}
