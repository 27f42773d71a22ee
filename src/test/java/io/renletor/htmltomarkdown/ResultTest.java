/*
 * Checks the structured outputs that HtmlToMarkdownRs.convert returns beside the markdown: link
 * and image metadata, extracted tables, the optional document tree and warnings. Each test passes
 * a builder to the convert helper, so a case sets only the options it needs, and the node helper
 * builds the expected trees.
 */
package io.renletor.htmltomarkdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ResultTest {
	/**
	 * Takes the builder rather than built options, so a test can add one more option to a builder
	 * it has already used, as the document test does.
	 */
	static ConversionResult convert(String html, ConversionOptionsUpdate.Builder options) throws Exception {
		return HtmlToMarkdownRs.convert(html, options.build());
	}

	@Test
	void metadataListsLinksAndImagesByType() throws Exception {
		// There is one link per kind, in order: fragment, root-relative path, absolute https,
		// mailto, tel and ftp; the images are protocol-relative, relative, a data URI and an
		// inline svg.
		String html = "<p><a href=\"#t\">a</a><a href=\"/in\" class=\"c\">i</a><a href=\"https://x.org\" rel=\"nofollow me\""
				+ " title=\"X\">e</a><a href=\"mailto:a@b\">m</a><a href=\"tel:1\">p</a><a href=\"ftp://f\">o</a></p>"
				+ "<img src=\"//cdn/a.png\" alt=\"A\" width=\"4\" height=\"3\" id=\"k\"><img src=\"b.png\" width=\"x\" height=\"3\">"
				+ "<img src=\"data:image/png;base64,AAAA\"><svg width=\"2\" height=\"2\"><rect/></svg>";
		HtmlMetadata metadata = convert(html, ConversionOptionsUpdate.builder().withCaptureSvg(true)).metadata();
		assertEquals(List.of(LinkType.Anchor, LinkType.Internal, LinkType.External, LinkType.Email, LinkType.Phone,
				LinkType.Other), metadata.links().stream().map(LinkMetadata::linkType).toList());
		// The rel value is split on whitespace into two tokens, and the attributes map stays
		// empty, so href, rel and title are not repeated there.
		assertEquals(new LinkMetadata("https://x.org", "e", "X", LinkType.External, List.of("nofollow", "me"), Map.of()),
				metadata.links().get(2));
		assertEquals(Map.of("class", "c"), metadata.links().get(1).attributes());
		// A protocol-relative src counts as External, and numeric width and height become the
		// dimensions.
		assertEquals(new ImageMetadata("//cdn/a.png", "A", null, new ImageDimensions(4, 3), ImageType.External,
				Map.of("id", "k")), metadata.images().get(0));
		assertEquals(List.of(ImageType.External, ImageType.Relative, ImageType.DataUri, ImageType.InlineSvg),
				metadata.images().stream().map(ImageMetadata::imageType).toList());
		// The width "x" is not a number, so there are no dimensions even though the height is
		// valid.
		assertNull(metadata.images().get(1).dimensions());
		// The svg shows up only because capture is on; its src is the serialized markup, with the
		// empty rect written as an open and close pair.
		assertEquals("<svg width=\"2\" height=\"2\"><rect></rect></svg>", metadata.images().get(3).src());
		// With extraction off, both lists are empty rather than null.
		HtmlMetadata none = convert(html, ConversionOptionsUpdate.builder().withExtractMetadata(false)).metadata();
		assertEquals(List.of(), none.links());
		assertEquals(List.of(), none.images());
	}

	@Test
	void tablesCarryCellsAndMarkdown() throws Exception {
		// The second row has one cell: the grid keeps it ragged as ["1"], while the markdown pads
		// it with an empty cell to the header's width of two.
		var tables = convert("<table><tr><th>a</th><th>b</th></tr><tr><td>1</td></tr></table><table><tr><td>x</td></tr></table>",
				ConversionOptionsUpdate.builder().withOutputFormat(OutputFormat.Plain)).tables();
		assertEquals(List.of(new TableData(new TableGrid(List.of(List.of("a", "b"), List.of("1"))),
				"| a | b |\n| --- | --- |\n| 1 |  |"), new TableData(new TableGrid(List.of(List.of("x"))), "| x |\n| --- |")),
				tables);
	}

	@Test
	void documentHoldsEveryNodeType() throws Exception {
		String html = "<html><head><title>T</title><meta name=\"author\" content=\"Ann\"></head><body>"
				+ "<section aria-label=\"S\"><h2>H</h2><p>p <img src=\"i.png\" alt=\"I\"></p></section>"
				+ "<ol><li>a<ul><li>b</li></ul></li></ol><table><tr><td>c</td></tr></table><pre class=\"language-go\">go</pre>"
				+ "<blockquote><p>q</p></blockquote><dl><dt>t</dt><dd>d</dd></dl><x-raw>r</x-raw></body></html>";
		var options = ConversionOptionsUpdate.builder().withPreserveTags(List.of("x-raw"));
		// Without the document-structure option, document() is null.
		assertNull(convert(html, options).document());
		var nodes = convert(html, options.withIncludeDocumentStructure(true)).document().nodes();
		// The section's aria-label and first heading are copied into the Group, while the heading
		// still appears as a child; ol maps to List(true) and ul to List(false), and the preserved
		// x-raw tag becomes an html RawBlock.
		assertEquals(List.of(
				node(new NodeContent.MetadataBlock(List.of(new MetadataEntry("title", "T"), new MetadataEntry("author", "Ann")))),
				node(new NodeContent.Group(Optional.of("S"), Optional.of((byte) 2), Optional.of("H")),
						node(new NodeContent.Heading((byte) 2, "H")), node(new NodeContent.Paragraph("p"),
								node(new NodeContent.Image(Optional.of("I"), Optional.of("i.png"), Optional.of(0))))),
				node(new NodeContent.List(true), node(new NodeContent.ListItem("a"),
						node(new NodeContent.List(false), node(new NodeContent.ListItem("b"))))),
				node(new NodeContent.Table(new TableGrid(List.of(List.of("c"))))),
				node(new NodeContent.Code("go", Optional.of("go"))),
				node(new NodeContent.Quote(), node(new NodeContent.Paragraph("q"))),
				node(new NodeContent.DefinitionList(), node(new NodeContent.DefinitionItem("t", "d"))),
				node(new NodeContent.RawBlock("html", "<x-raw>r</x-raw>"))), nodes);
	}

	static DocumentNode node(NodeContent content, DocumentNode... children) {
		return new DocumentNode(content, List.of(children));
	}

	@Test
	void warningsForDepthAndImageSize() throws Exception {
		// With a depth limit of 2, the inner div's paragraph is dropped and the sibling "kept"
		// survives; only the first data URI is longer than the image-size limit.
		var result = convert("<div><div><p>deep</p></div><p>kept</p></div><img src=\"data:image/png;base64,AAAAAAAA\">"
				+ "<img src=\"data:image/png;base64,AAAA\">", ConversionOptionsUpdate.builder().withMaxDepth(2L).withMaxImageSize(4L));
		// Both images are still written to the markdown.
		assertEquals("kept\n\n![](data:image/png;base64,AAAAAAAA)![](data:image/png;base64,AAAA)\n", result.content());
		assertEquals(2, result.warnings().size());
		// Only the image within the size limit is recorded in the metadata.
		assertEquals(List.of("data:image/png;base64,AAAA"), result.metadata().images().stream().map(ImageMetadata::src).toList());
	}
}
