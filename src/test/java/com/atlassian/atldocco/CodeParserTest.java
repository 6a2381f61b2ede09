/*
 * Checks how CodeParser splits a source text into sections, each holding a raw comment, that
 * comment rendered from Markdown to HTML, and the code that follows it. Every test parses a fixed
 * input, counts the sections and compares all three parts of each one through assertSection. Most
 * tests use the parser that CodeParser.codeParser picks for the file name a.js, while the last
 * builds its own Language to control which block comments count.
 */
package com.atlassian.atldocco;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CodeParserTest
{
    private static List<CodeParser.Section> parse(String source)
    {
        return CodeParser.codeParser("a.js").parse(source);
    }

    /**
     * The raw comment is checked first, so a failure points at the earliest of the three parts
     * that differs.
     */
    private static void assertSection(CodeParser.Section section, String comment, String markdown, String code)
    {
        assertEquals(comment, section.getComment());
        assertEquals(markdown, section.getMarkdownComment());
        assertEquals(code, section.getCode());
    }

    @Test
    public void parsesSourceIntoCommentsWithTheirCode()
    {
        // The code before the first comment becomes a section of its own, with an empty comment
        // whose Markdown is a bare newline.
        List<CodeParser.Section> sections = parse("var x = 1;\n// Says *hello*.\nfunction hi() {}\n");
        assertEquals(2, sections.size());
        assertSection(sections.get(0), "", "\n", "var x = 1;\n");
        assertSection(sections.get(1), "Says *hello*.\n", "<p>Says <em>hello</em>.</p>\n", "function hi() {}\n");
    }

    @Test
    public void blockCommentsLoseTheirMarkersAndRenderTags()
    {
        List<CodeParser.Section> sections = parse("/**\n * Adds.\n * @param a first\n */\nadd();\n");
        assertEquals(1, sections.size());
        // The javadoc tag comes out as a br of class jdoc and the tag wrapped in double
        // underscores, which the Markdown step then turns into strong; the comment markers and
        // leading stars are gone.
        assertSection(sections.get(0), "Adds.\n<br class='jdoc'>__@param__  a first\n",
            "<p>Adds.\n<br class='jdoc'><strong>@param</strong>  a first</p>\n", "add();\n");
        // Without whitespace after the closing marker, the block stays code.
        assertSection(parse("/* a */x();").get(0), "", "\n", "/* a */x();");
    }

    @Test
    public void lineCommentsJoinAndSplitTheirLine()
    {
        // Consecutive line comments join into one comment, one line each, and the code below them
        // shares their section.
        assertSection(parse("// One\n// two\nx();\n").get(0), "One\ntwo\n", "<p>One\ntwo</p>\n", "x();\n");
        // A comment after code on the same line moves above that code, and the line keeps its
        // newline, so it yields one section rather than two.
        List<CodeParser.Section> split = parse("x(); // why\n");
        assertEquals(1, split.size());
        assertSection(split.get(0), "why\n", "<p>why</p>\n", "x();\n");
    }

    @Test
    public void adjacentCodeMergesAndATrailingCommentHasNoCode()
    {
        List<CodeParser.Section> sections = parse("a();\nb();\n// c\n");
        assertEquals(2, sections.size());
        assertSection(sections.get(0), "", "\n", "a();\nb();\n");
        assertSection(sections.get(1), "c\n", "<p>c</p>\n", "");
    }

    @Test
    public void anIgnoredBlockCommentIsSplitLineByLine()
    {
        // The block pattern keeps group 1 as the comment, and its trailing \s+ swallows the
        // newline after the marker; block text matching !.* is not taken as a comment.
        Language lang = new Language(TokenMatcher.list(
            new TokenMatcher(Pattern.compile("/\\*(.*?)\\*/\\s+", Pattern.DOTALL), 1)), "//", Pattern.compile("!.*"), Replacer.list());
        List<CodeParser.Section> sections = new CodeParser(lang).parse("/*! keep */\nx(); // y\n/* doc */\nz();\n");
        assertEquals(3, sections.size());
        assertSection(sections.get(0), "", "\n", "/*! keep */\n");
        assertSection(sections.get(1), "y\n", "<p>y</p>\n", "x();\n");
        // The comment is exactly group 1, with its spaces and no newline, because the whitespace
        // after the closing marker lies outside the group.
        assertSection(sections.get(2), " doc ", "<p> doc </p>\n", "z();\n");
    }
}
