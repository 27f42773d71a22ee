package io.renletor.htmltomarkdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests that each group of options changes the Markdown: builder options and the same options
 * parsed from JSON must agree, invalid values must fail with InvalidInputException as the cause,
 * and the other cases each compare the exact output for one group.
 */
class OptionsTest {
	static final String PAGE = "<h2>Title</h2><p><strong>a</strong> <em>b</em> <a href=\"/x\">x</a> <mark>m</mark></p>"
			+ "<ul><li>one<ul><li>two</li></ul></li></ul><pre>code</pre>";

	/**
	 * Returns only the content, so tests compare Markdown text alone.
	 */
	static String md(String html, ConversionOptionsUpdate.Builder options) throws Exception {
		return HtmlToMarkdownRs.convert(html, options.build()).content();
	}

	@Test
	void optionsFromTheBuilderChangeTheOutput() throws Exception {
		// Each option shows in the expected text: AtxClosed gives ## Title ##, "_" gives __a__ and
		// _b_, default_title reuses /x as the title, and "*+" with width 4 puts + four spaces in.
		var options = ConversionOptionsUpdate.builder().withHeadingStyle(HeadingStyle.AtxClosed).withStrongEmSymbol("_")
				.withDefaultTitle(true).withHighlightStyle(HighlightStyle.Html).withBullets("*+")
				.withListIndentWidth(4).withCodeBlockStyle(CodeBlockStyle.Tildes).withCodeLanguage("sh");
		assertEquals("""
				## Title ##

				__a__ _b_ [x](/x "/x") <mark>m</mark>

				* one
				    + two

				~~~sh
				code
				~~~
				""", md(PAGE, options));
	}

	@Test
	void optionsFromJsonGiveTheSameOutput() throws Exception {
		// The differently cased values ATX_CLOSED and Html plus the unknown key check that JSON
		// reading ignores case and skips unknown keys.
		var options = JsonUtil.fromJson("""
				{"heading_style": "ATX_CLOSED", "strong_em_symbol": "_", "default_title": true, "unknown": 1,
				 "highlight_style": "Html", "bullets": "*+", "list_indent_width": 4, "code_block_style": "tildes",
				 "code_language": "sh"}""", ConversionOptionsUpdate.class);
		assertEquals(md(PAGE, ConversionOptionsUpdate.builder().withHeadingStyle(HeadingStyle.AtxClosed)
				.withStrongEmSymbol("_").withDefaultTitle(true).withHighlightStyle(HighlightStyle.Html).withBullets("*+")
				.withListIndentWidth(4).withCodeBlockStyle(CodeBlockStyle.Tildes).withCodeLanguage("sh")),
				HtmlToMarkdownRs.convert(PAGE, options).content());
	}

	@Test
	void rejectedOptionsThrowInvalidInputAndLeaveNoError() throws Exception {
		// Empty bullets, "+" as symbol and wrap width 0 are each expected to fail with code 1.
		for (var options : List.of(ConversionOptionsUpdate.builder().withBullets(""),
				ConversionOptionsUpdate.builder().withStrongEmSymbol("+"), ConversionOptionsUpdate.builder().withWrapWidth(0))) {
			var e = assertThrows(HtmlToMarkdownRsException.class, () -> md("<p>x</p>", options));
			assertEquals(1, assertInstanceOf(InvalidInputException.class, e.getCause()).getCode());
		}
		// A valid call right after the failures shows a rejected option leaves no error behind.
		assertEquals("x\n", md("<p>x</p>", ConversionOptionsUpdate.builder()));
	}

	@Test
	void headingStyles() throws Exception {
		String html = "<h1>One</h1><h2>Two</h2><h3>Three</h3>";
		// Setext underlines only levels 1 and 2; h3 falls back to ### Three.
		assertEquals("One\n===\n\nTwo\n---\n\n### Three\n",
				md(html, ConversionOptionsUpdate.builder().withHeadingStyle(HeadingStyle.Setext)));
		assertEquals("# One #\n\n## Two ##\n\n### Three ###\n",
				md(html, ConversionOptionsUpdate.builder().withHeadingStyle(HeadingStyle.AtxClosed)));
	}

	@Test
	void codeBlockStyles() throws Exception {
		String html = "<pre><code class=\"lang-rust\">a\n\nb</code></pre><pre>x</pre>";
		// Indented ignores languages and leaves the inner blank line empty; Tildes reads rust from
		// lang- and uses txt only where no class gives one.
		assertEquals("    a\n\n    b\n\n    x\n",
				md(html, ConversionOptionsUpdate.builder().withCodeBlockStyle(CodeBlockStyle.Indented)));
		assertEquals("~~~rust\na\n\nb\n~~~\n\n~~~txt\nx\n~~~\n", md(html,
				ConversionOptionsUpdate.builder().withCodeBlockStyle(CodeBlockStyle.Tildes).withCodeLanguage("txt")));
	}

	@Test
	void bulletsCycleByLevelWithSpaceOrTabIndents() throws Exception {
		String html = "<ul><li>a<ul><li>b<ul><li>c<ul><li>d</li></ul></li></ul></li></ul></li></ul><ol><li>x</li><li>y</li></ol>";
		// Bullets cycle by depth, so level 3 reuses *, with 3 spaces per level; Tabs uses one tab
		// per level and the bullet -.
		assertEquals("* a\n   + b\n      * c\n         + d\n\n1. x\n2. y\n",
				md(html, ConversionOptionsUpdate.builder().withBullets("*+").withListIndentWidth(3)));
		assertEquals("- a\n\t- b\n\t\t- c\n\t\t\t- d\n\n1. x\n2. y\n",
				md(html, ConversionOptionsUpdate.builder().withListIndentType(ListIndentType.Tabs)));
	}

	@Test
	void linksInlineReferenceAndAutolinks() throws Exception {
		String html = "<p><a href=\"/a b\" title=\"T\">x</a> <a href=\"/c\">y</a> <a href=\"/a b\" title=\"T\">z</a> "
				+ "<a href=\"https://u.org\">https://u.org</a></p>";
		// Equal href and title pairs share one number, so x and z both use [1], and text equal to
		// its href becomes an autolink.
		assertEquals("[x][1] [y][2] [z][1] <https://u.org>\n\n[1]: /a%20b \"T\"\n[2]: /c\n",
				md(html, ConversionOptionsUpdate.builder().withLinkStyle(LinkStyle.Reference)));
		assertEquals("[x](</a b> \"T\") [y](/c) [z](</a b> \"T\") [https://u.org](https://u.org)\n", md(html,
				ConversionOptionsUpdate.builder().withUrlEscapeStyle(UrlEscapeStyle.AngleBrackets).withAutolinks(false)));
	}

	@Test
	void escapes() throws Exception {
		String html = "<p>a*b_c [d] #e | f.</p>";
		assertEquals("a\\*b\\_c [d] #e | f.\n",
				md(html, ConversionOptionsUpdate.builder().withEscapeAsterisks(true).withEscapeUnderscores(true)));
		// escape_misc covers brackets, # and | but not * or _; escape_ascii adds those and the
		// period.
		assertEquals("a*b_c \\[d\\] \\#e \\| f.\n", md(html, ConversionOptionsUpdate.builder().withEscapeMisc(true)));
		assertEquals("a\\*b\\_c \\[d\\] \\#e \\| f\\.\n", md(html, ConversionOptionsUpdate.builder().withEscapeAscii(true)));
	}

	@Test
	void wrapBreaksParagraphsAtSpaces() throws Exception {
		// At width 10, "one two three" would take 13 characters, so the line breaks after "two";
		// the br keeps its two-space break.
		assertEquals("one two\nthree four  \nfive\n",
				md("<p>one two three four<br>five</p>", ConversionOptionsUpdate.builder().withWrap(true).withWrapWidth(10)));
	}

	@Test
	void stripPreserveAndExcludeTags() throws Exception {
		String html = "<p>a <a href=\"/x\">b</a> <span class=\"k\">c</span></p><div class=\"ad\">ad</div><p id=\"n\">n</p>";
		// Strip drops the a tag but keeps its text, preserve keeps span as raw HTML, and the
		// selectors remove the ad div and the paragraph with id n.
		assertEquals("a b <span class=\"k\">c</span>\n", md(html, ConversionOptionsUpdate.builder()
				.withStripTags(List.of("a")).withPreserveTags(List.of("span")).withExcludeSelectors(List.of("div.ad", "#n"))));
	}

	@Test
	void plainOutputHasNoMarkdownSyntax() throws Exception {
		assertEquals("T\n\na b l\n\nx\ny\n\ncode\n", md("<h1>T</h1><p>a <b>b</b> <a href=\"/x\">l</a></p><ul><li>x</li>"
				+ "<li>y</li></ul><pre>code</pre>", ConversionOptionsUpdate.builder().withOutputFormat(OutputFormat.Plain)));
	}
}
