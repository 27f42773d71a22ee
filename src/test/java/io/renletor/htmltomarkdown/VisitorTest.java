/*
 * Exercises the visitor set on the conversion options: a returned string replaces an element's
 * markdown, an empty string removes it, and null keeps the default. An exception thrown by the
 * visitor ends convert as HtmlToMarkdownRsException, with the original exception as its cause.
 */
package io.renletor.htmltomarkdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VisitorTest {
	static final String PAGE = "<p>See <a href=\"/a\">first</a> <img src=\"a.png\" alt=\"A\"></p>"
			+ "<ul><li><b>Go</b> <a href=\"/b\">second</a></li></ul><p><img src=\"b.png\" alt=\"B\"></p>";

	@Test
	void visitorReplacesAndDropsElements() throws Exception {
		List<NodeContext> links = new ArrayList<>();
		VisitorHandle visitor = (context, markdown) -> switch (context.nodeType()) {
			case Link -> {
				links.add(context);
				// The visitor receives the default rendering: "[first](/a)" gives the text between
				// index 1 and "]", "first", which becomes "FIRST".
				yield markdown.substring(1, markdown.indexOf(']')).toUpperCase();
			}
			// Dropping the images also removes the last paragraph, which holds only image B.
			case Image -> "";
			default -> null;
		};
		var options = ConversionOptionsUpdate.builder().withVisitor(visitor).withBullets("*").build();
		assertEquals("See FIRST\n\n* **Go** SECOND\n", HtmlToMarkdownRs.convert(PAGE, options).content());
		// The second recorded link is the one inside the list item, so its parent tag is "li".
		assertEquals(new NodeContext(NodeType.Link, "a", 2, 1, "li", true), links.get(1));
	}

	@Test
	void visitorExceptionStopsTheConversion() throws Exception {
		var failure = new IllegalStateException("boom");
		// A one-element array lets the lambda change the count.
		int[] calls = {0};
		var options = ConversionOptionsUpdate.builder().withVisitor((context, markdown) -> {
			if (++calls[0] == 2) {
				throw failure;
			}
			return null;
		}).build();
		var e = assertThrows(HtmlToMarkdownRsException.class, () -> HtmlToMarkdownRs.convert(PAGE, options));
		assertSame(failure, e.getCause());
		assertEquals(2, calls[0]);
		// The same options still work: the counter reaches 3, not 2, so the visitor does not
		// throw.
		assertEquals("x\n", HtmlToMarkdownRs.convert("<p>x</p>", options).content());
	}
}
