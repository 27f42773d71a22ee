/*
 * Holds a set of optional conversion settings, all 44 record components nullable, and maps it to
 * and from snake_case JSON with Jackson. Java callers start from builder(), call any number of
 * with-setters in any order, and finish with build(). Jackson reads JSON the same way: it creates
 * a Builder, calls the setter whose @JsonProperty name matches each known key, and then calls
 * build(). When the record is written back out, the annotated accessors supply the key names and
 * null components are dropped. The record and its builder share no state once build() returns,
 * apart from the list and object references it hands over.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * NON_ABSENT drops null components when writing JSON, so a record built with only withWrap(true)
 * serializes as {"wrap":true}. Reading goes through Builder rather than the canonical constructor,
 * so a key missing from the JSON leaves its builder field, and then its component, null.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ConversionOptionsUpdate.Builder.class)
public record ConversionOptionsUpdate(
    @JsonProperty("heading_style") @Nullable HeadingStyle headingStyle,
    @JsonProperty("list_indent_type") @Nullable ListIndentType listIndentType,
    @JsonProperty("list_indent_width") @Nullable Long listIndentWidth,
    @JsonProperty("bullets") @Nullable String bullets,
    @JsonProperty("strong_em_symbol") @Nullable String strongEmSymbol,
    @JsonProperty("escape_asterisks") @Nullable Boolean escapeAsterisks,
    @JsonProperty("escape_underscores") @Nullable Boolean escapeUnderscores,
    @JsonProperty("escape_misc") @Nullable Boolean escapeMisc,
    @JsonProperty("escape_ascii") @Nullable Boolean escapeAscii,
    @JsonProperty("code_language") @Nullable String codeLanguage,
    @JsonProperty("autolinks") @Nullable Boolean autolinks,
    @JsonProperty("default_title") @Nullable Boolean defaultTitle,
    @JsonProperty("br_in_tables") @Nullable Boolean brInTables,
    @JsonProperty("compact_tables") @Nullable Boolean compactTables,
    @JsonProperty("highlight_style") @Nullable HighlightStyle highlightStyle,
    @JsonProperty("extract_metadata") @Nullable Boolean extractMetadata,
    @JsonProperty("whitespace_mode") @Nullable WhitespaceMode whitespaceMode,
    @JsonProperty("strip_newlines") @Nullable Boolean stripNewlines,
    @JsonProperty("wrap") @Nullable Boolean wrap,
    @JsonProperty("wrap_width") @Nullable Long wrapWidth,
    @JsonProperty("convert_as_inline") @Nullable Boolean convertAsInline,
    @JsonProperty("sub_symbol") @Nullable String subSymbol,
    @JsonProperty("sup_symbol") @Nullable String supSymbol,
    @JsonProperty("newline_style") @Nullable NewlineStyle newlineStyle,
    @JsonProperty("code_block_style") @Nullable CodeBlockStyle codeBlockStyle,
    @JsonProperty("keep_inline_images_in") @Nullable List<String> keepInlineImagesIn,
    @JsonProperty("preprocessing") @Nullable PreprocessingOptionsUpdate preprocessing,
    @JsonProperty("encoding") @Nullable String encoding,
    @JsonProperty("debug") @Nullable Boolean debug,
    @JsonProperty("strip_tags") @Nullable List<String> stripTags,
    @JsonProperty("preserve_tags") @Nullable List<String> preserveTags,
    @JsonProperty("skip_images") @Nullable Boolean skipImages,
    @JsonProperty("url_escape_style") @Nullable UrlEscapeStyle urlEscapeStyle,
    @JsonProperty("link_style") @Nullable LinkStyle linkStyle,
    @JsonProperty("output_format") @Nullable OutputFormat outputFormat,
    @JsonProperty("include_document_structure") @Nullable Boolean includeDocumentStructure,
    @JsonProperty("extract_images") @Nullable Boolean extractImages,
    @JsonProperty("max_image_size") @Nullable Long maxImageSize,
    @JsonProperty("capture_svg") @Nullable Boolean captureSvg,
    @JsonProperty("infer_dimensions") @Nullable Boolean inferDimensions,
    @JsonProperty("max_depth") @Nullable Long maxDepth,
    @JsonProperty("exclude_selectors") @Nullable List<String> excludeSelectors,
    @JsonProperty("tier_strategy") @Nullable TierStrategy tierStrategy,
    @JsonProperty("visitor") @Nullable VisitorHandle visitor
) {
    // Each call returns a new Builder in which every field is null except maxDepth, which starts
    // as an empty Optional; separate builders share no state.
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link ConversionOptionsUpdate}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * Builder fields mirror the record components one to one and hold the value of the last
         * setter call; only build() reads them.
         */
        @JsonProperty("heading_style") private @Nullable HeadingStyle headingStyle;
        @JsonProperty("list_indent_type") private @Nullable ListIndentType listIndentType;
        @JsonProperty("list_indent_width") private @Nullable Long listIndentWidth;
        private @Nullable String bullets;
        @JsonProperty("strong_em_symbol") private @Nullable String strongEmSymbol;
        @JsonProperty("escape_asterisks") private @Nullable Boolean escapeAsterisks;
        @JsonProperty("escape_underscores") private @Nullable Boolean escapeUnderscores;
        @JsonProperty("escape_misc") private @Nullable Boolean escapeMisc;
        @JsonProperty("escape_ascii") private @Nullable Boolean escapeAscii;
        @JsonProperty("code_language") private @Nullable String codeLanguage;
        private @Nullable Boolean autolinks;
        @JsonProperty("default_title") private @Nullable Boolean defaultTitle;
        @JsonProperty("br_in_tables") private @Nullable Boolean brInTables;
        @JsonProperty("compact_tables") private @Nullable Boolean compactTables;
        @JsonProperty("highlight_style") private @Nullable HighlightStyle highlightStyle;
        @JsonProperty("extract_metadata") private @Nullable Boolean extractMetadata;
        @JsonProperty("whitespace_mode") private @Nullable WhitespaceMode whitespaceMode;
        @JsonProperty("strip_newlines") private @Nullable Boolean stripNewlines;
        private @Nullable Boolean wrap;
        @JsonProperty("wrap_width") private @Nullable Long wrapWidth;
        @JsonProperty("convert_as_inline") private @Nullable Boolean convertAsInline;
        @JsonProperty("sub_symbol") private @Nullable String subSymbol;
        @JsonProperty("sup_symbol") private @Nullable String supSymbol;
        @JsonProperty("newline_style") private @Nullable NewlineStyle newlineStyle;
        @JsonProperty("code_block_style") private @Nullable CodeBlockStyle codeBlockStyle;
        @JsonProperty("keep_inline_images_in") private @Nullable List<String> keepInlineImagesIn;
        private @Nullable PreprocessingOptionsUpdate preprocessing;
        private @Nullable String encoding;
        private @Nullable Boolean debug;
        @JsonProperty("strip_tags") private @Nullable List<String> stripTags;
        @JsonProperty("preserve_tags") private @Nullable List<String> preserveTags;
        @JsonProperty("skip_images") private @Nullable Boolean skipImages;
        @JsonProperty("url_escape_style") private @Nullable UrlEscapeStyle urlEscapeStyle;
        @JsonProperty("link_style") private @Nullable LinkStyle linkStyle;
        @JsonProperty("output_format") private @Nullable OutputFormat outputFormat;
        @JsonProperty("include_document_structure") private @Nullable Boolean includeDocumentStructure;
        @JsonProperty("extract_images") private @Nullable Boolean extractImages;
        @JsonProperty("max_image_size") private @Nullable Long maxImageSize;
        @JsonProperty("capture_svg") private @Nullable Boolean captureSvg;
        @JsonProperty("infer_dimensions") private @Nullable Boolean inferDimensions;
        /**
         * maxDepth alone is held as an Optional rather than a nullable Long. It is never null,
         * because it starts empty and withMaxDepth wraps its argument with ofNullable, so build()
         * can call orElse(null) without a check. When unset, the record component ends up null,
         * like the other fields.
         */
        @JsonProperty("max_depth") private Optional<Long> maxDepth = Optional.empty();
        @JsonProperty("exclude_selectors") private @Nullable List<String> excludeSelectors;
        @JsonProperty("tier_strategy") private @Nullable TierStrategy tierStrategy;
        private @Nullable VisitorHandle visitor;

        /**
         * Every with-setter assigns its field and returns this for chaining. A repeated call
         * overwrites the earlier value, so withHeadingStyle(a).withHeadingStyle(null) leaves
         * heading_style unset. Enum values are stored as given; turning a JSON string into the
         * enum constant is left to Jackson's handling of that enum type.
         */
        @JsonProperty("heading_style") public Builder withHeadingStyle(final @Nullable HeadingStyle value) { this.headingStyle = value; return this; }
        @JsonProperty("list_indent_type") public Builder withListIndentType(final @Nullable ListIndentType value) { this.listIndentType = value; return this; }
        /**
         * This setter takes a primitive long, so a Java caller cannot pass null; an explicit null
         * in JSON is skipped, so list_indent_width stays unset, as when it is never called. The
         * other long setters below work the same way. The boolean setters take a boxed Boolean,
         * so null leaves them unset.
         */
        @JsonProperty("list_indent_width") @JsonSetter(nulls = Nulls.SKIP) public Builder withListIndentWidth(final long value) { this.listIndentWidth = value; return this; }
        /**
         * String settings such as bullets, strong_em_symbol, sub_symbol and sup_symbol are stored
         * without checks, and an empty string is kept as a value rather than treated as unset.
         */
        @JsonProperty("bullets") public Builder withBullets(final @Nullable String value) { this.bullets = value; return this; }
        @JsonProperty("strong_em_symbol") public Builder withStrongEmSymbol(final @Nullable String value) { this.strongEmSymbol = value; return this; }
        @JsonProperty("escape_asterisks") public Builder withEscapeAsterisks(final @Nullable Boolean value) { this.escapeAsterisks = value; return this; }
        @JsonProperty("escape_underscores") public Builder withEscapeUnderscores(final @Nullable Boolean value) { this.escapeUnderscores = value; return this; }
        @JsonProperty("escape_misc") public Builder withEscapeMisc(final @Nullable Boolean value) { this.escapeMisc = value; return this; }
        @JsonProperty("escape_ascii") public Builder withEscapeAscii(final @Nullable Boolean value) { this.escapeAscii = value; return this; }
        @JsonProperty("code_language") public Builder withCodeLanguage(final @Nullable String value) { this.codeLanguage = value; return this; }
        @JsonProperty("autolinks") public Builder withAutolinks(final @Nullable Boolean value) { this.autolinks = value; return this; }
        @JsonProperty("default_title") public Builder withDefaultTitle(final @Nullable Boolean value) { this.defaultTitle = value; return this; }
        @JsonProperty("br_in_tables") public Builder withBrInTables(final @Nullable Boolean value) { this.brInTables = value; return this; }
        @JsonProperty("compact_tables") public Builder withCompactTables(final @Nullable Boolean value) { this.compactTables = value; return this; }
        @JsonProperty("highlight_style") public Builder withHighlightStyle(final @Nullable HighlightStyle value) { this.highlightStyle = value; return this; }
        @JsonProperty("extract_metadata") public Builder withExtractMetadata(final @Nullable Boolean value) { this.extractMetadata = value; return this; }
        @JsonProperty("whitespace_mode") public Builder withWhitespaceMode(final @Nullable WhitespaceMode value) { this.whitespaceMode = value; return this; }
        @JsonProperty("strip_newlines") public Builder withStripNewlines(final @Nullable Boolean value) { this.stripNewlines = value; return this; }
        @JsonProperty("wrap") public Builder withWrap(final @Nullable Boolean value) { this.wrap = value; return this; }
        /**
         * Once wrap_width has been set from Java, this builder cannot reset it to null, because no
         * setter accepts null; to leave it unset, start from a new Builder.
         */
        @JsonProperty("wrap_width") @JsonSetter(nulls = Nulls.SKIP) public Builder withWrapWidth(final long value) { this.wrapWidth = value; return this; }
        @JsonProperty("convert_as_inline") public Builder withConvertAsInline(final @Nullable Boolean value) { this.convertAsInline = value; return this; }
        @JsonProperty("sub_symbol") public Builder withSubSymbol(final @Nullable String value) { this.subSymbol = value; return this; }
        @JsonProperty("sup_symbol") public Builder withSupSymbol(final @Nullable String value) { this.supSymbol = value; return this; }
        @JsonProperty("newline_style") public Builder withNewlineStyle(final @Nullable NewlineStyle value) { this.newlineStyle = value; return this; }
        @JsonProperty("code_block_style") public Builder withCodeBlockStyle(final @Nullable CodeBlockStyle value) { this.codeBlockStyle = value; return this; }
        /**
         * The list is stored by reference, and build() passes that same reference into the record,
         * whose implicit constructor keeps it. If the caller's list is mutable, a later change to
         * it shows in every record built from it. The same holds for strip_tags, preserve_tags and
         * exclude_selectors.
         */
        @JsonProperty("keep_inline_images_in") public Builder withKeepInlineImagesIn(final @Nullable List<String> value) { this.keepInlineImagesIn = value; return this; }
        /**
         * preprocessing holds a nested PreprocessingOptionsUpdate, which Jackson reads from the
         * JSON object under this key according to that type's own mapping.
         */
        @JsonProperty("preprocessing") public Builder withPreprocessing(final @Nullable PreprocessingOptionsUpdate value) { this.preprocessing = value; return this; }
        @JsonProperty("encoding") public Builder withEncoding(final @Nullable String value) { this.encoding = value; return this; }
        @JsonProperty("debug") public Builder withDebug(final @Nullable Boolean value) { this.debug = value; return this; }
        @JsonProperty("strip_tags") public Builder withStripTags(final @Nullable List<String> value) { this.stripTags = value; return this; }
        @JsonProperty("preserve_tags") public Builder withPreserveTags(final @Nullable List<String> value) { this.preserveTags = value; return this; }
        @JsonProperty("skip_images") public Builder withSkipImages(final @Nullable Boolean value) { this.skipImages = value; return this; }
        @JsonProperty("url_escape_style") public Builder withUrlEscapeStyle(final @Nullable UrlEscapeStyle value) { this.urlEscapeStyle = value; return this; }
        @JsonProperty("link_style") public Builder withLinkStyle(final @Nullable LinkStyle value) { this.linkStyle = value; return this; }
        @JsonProperty("output_format") public Builder withOutputFormat(final @Nullable OutputFormat value) { this.outputFormat = value; return this; }
        @JsonProperty("include_document_structure") public Builder withIncludeDocumentStructure(final @Nullable Boolean value) { this.includeDocumentStructure = value; return this; }
        @JsonProperty("extract_images") public Builder withExtractImages(final @Nullable Boolean value) { this.extractImages = value; return this; }
        @JsonProperty("max_image_size") @JsonSetter(nulls = Nulls.SKIP) public Builder withMaxImageSize(final long value) { this.maxImageSize = value; return this; }
        @JsonProperty("capture_svg") public Builder withCaptureSvg(final @Nullable Boolean value) { this.captureSvg = value; return this; }
        @JsonProperty("infer_dimensions") public Builder withInferDimensions(final @Nullable Boolean value) { this.inferDimensions = value; return this; }
        /**
         * Unlike the primitive long setters, this one takes a boxed Long. Both a Java caller and
         * an explicit JSON null can therefore clear max_depth: withMaxDepth(5L) followed by
         * withMaxDepth(null) builds a record whose maxDepth is null.
         */
        @JsonProperty("max_depth") public Builder withMaxDepth(final @Nullable Long value) { this.maxDepth = Optional.ofNullable(value); return this; }
        @JsonProperty("exclude_selectors") public Builder withExcludeSelectors(final @Nullable List<String> value) { this.excludeSelectors = value; return this; }
        @JsonProperty("tier_strategy") public Builder withTierStrategy(final @Nullable TierStrategy value) { this.tierStrategy = value; return this; }
        @JsonProperty("visitor") public Builder withVisitor(final @Nullable VisitorHandle value) { this.visitor = value; return this; }

        /**
         * build() can be called more than once. Each call makes a new record from the current
         * field values without resetting the builder, so later setter calls affect only records
         * built afterwards.
         */
        public ConversionOptionsUpdate build() {
            // Arguments are passed by position in record component order, so adding or reordering
            // a component means editing this list in the same place. Neighbouring fields of the
            // same type, such as the Boolean run from escapeAsterisks to escapeAscii, would still
            // compile if swapped.
            return new ConversionOptionsUpdate(
                headingStyle, listIndentType, listIndentWidth, bullets, strongEmSymbol, escapeAsterisks, escapeUnderscores, escapeMisc, escapeAscii, codeLanguage, autolinks, defaultTitle, brInTables, compactTables, highlightStyle, extractMetadata, whitespaceMode, stripNewlines, wrap, wrapWidth, convertAsInline, subSymbol, supSymbol, newlineStyle, codeBlockStyle, keepInlineImagesIn, preprocessing, encoding, debug, stripTags, preserveTags, skipImages, urlEscapeStyle, linkStyle, outputFormat, includeDocumentStructure, extractImages, maxImageSize, captureSvg, inferDimensions, maxDepth.orElse(null), excludeSelectors, tierStrategy, visitor
            );
        }
    }
}
