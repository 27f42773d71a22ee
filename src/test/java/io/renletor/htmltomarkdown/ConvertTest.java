package io.renletor.htmltomarkdown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * End-to-end test that converts one page using most common HTML elements and compares the whole
 * Markdown, checking that null options and an empty builder give the same default output.
 */
class ConvertTest {
	static final String PAGE = """
			<html><head><title>T</title></head><body>
			<h1>Title</h1>
			<p>Some <strong>bold</strong>, <em>italic</em>, <code>code</code> and a <a href="https://x.org" title="X">link</a>.</p>
			<ul><li>One</li><li>Two<ul><li>Two A</li></ul></li></ul>
			<ol><li>First</li><li>Second<br>line</li></ol>
			<blockquote><p>Quoted</p><p>More</p></blockquote>
			<pre><code class="language-python">def f():
			    return 1
			</code></pre>
			<p><img src="cat.png" alt="A cat"></p>
			<table><tr><th>Name</th><th>Age</th></tr><tr><td>Ann</td><td>30</td></tr></table>
			<hr><dl><dt>Term</dt><dd>Definition</dd></dl>
			<p><mark>hi</mark> <del>old</del> H<sub>2</sub>O</p>
			</body></html>""";

	/**
	 * Text blocks strip the common indent, and \s keeps the two trailing spaces after "Second"
	 * that form the hard line break produced by br.
	 */
	static final String MARKDOWN = """
			# Title

			Some **bold**, *italic*, `code` and a [link](https://x.org "X").

			- One
			- Two
			  - Two A

			1. First
			2. Second \s
			  line

			> Quoted
			>
			> More

			```python
			def f():
			    return 1
			```

			![A cat](cat.png)

			| Name | Age |
			| --- | --- |
			| Ann | 30 |

			---

			Term
			: Definition

			==hi== ~~old~~ H2O
			""";

	@Test
	void convertsEveryElementWithDefaults() throws Exception {
		// Only content() is compared; nothing else in the result is checked here.
		assertEquals(MARKDOWN, HtmlToMarkdownRs.convert(PAGE, null).content());
		assertEquals(MARKDOWN, HtmlToMarkdownRs.convert(PAGE, ConversionOptionsUpdate.builder().build()).content());
	}
}
