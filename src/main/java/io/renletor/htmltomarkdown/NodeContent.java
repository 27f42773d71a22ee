/*
 * Models the typed content of a parsed node as a sealed set of records, one per node kind, which
 * Jackson picks by the JSON "node_type" property. For example,
 * {"node_type":"heading","level":2,"text":"Intro"} becomes Heading(2, "Intro"). Because visible is
 * false, the discriminator is consumed during type selection and never reaches a record field.
 * Unknown properties are ignored. Adding a kind needs both a permits entry and a matching
 * @JsonSubTypes name, or Jackson cannot produce it.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Optional;

/**
 * Type-specific node content for different HTML element types.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "node_type",
    visible = false
)
@JsonSubTypes({
    // These names are the only accepted node_type values. Each one maps to exactly one record, and
    // a name missing from this list has no type to deserialize into.
    @JsonSubTypes.Type(value = NodeContent.Heading.class, name = "heading"),
    @JsonSubTypes.Type(value = NodeContent.Paragraph.class, name = "paragraph"),
    @JsonSubTypes.Type(value = NodeContent.List.class, name = "list"),
    @JsonSubTypes.Type(value = NodeContent.ListItem.class, name = "list_item"),
    @JsonSubTypes.Type(value = NodeContent.Table.class, name = "table"),
    @JsonSubTypes.Type(value = NodeContent.Image.class, name = "image"),
    @JsonSubTypes.Type(value = NodeContent.Code.class, name = "code"),
    @JsonSubTypes.Type(value = NodeContent.Quote.class, name = "quote"),
    @JsonSubTypes.Type(value = NodeContent.DefinitionList.class, name = "definition_list"),
    @JsonSubTypes.Type(value = NodeContent.DefinitionItem.class, name = "definition_item"),
    @JsonSubTypes.Type(value = NodeContent.RawBlock.class, name = "raw_block"),
    @JsonSubTypes.Type(value = NodeContent.MetadataBlock.class, name = "metadata_block"),
    @JsonSubTypes.Type(value = NodeContent.Group.class, name = "group")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public sealed interface NodeContent permits
    NodeContent.Heading,
    NodeContent.Paragraph,
    NodeContent.List,
    NodeContent.ListItem,
    NodeContent.Table,
    NodeContent.Image,
    NodeContent.Code,
    NodeContent.Quote,
    NodeContent.DefinitionList,
    NodeContent.DefinitionItem,
    NodeContent.RawBlock,
    NodeContent.MetadataBlock,
    NodeContent.Group {
    // The heading level is held in a byte. The explicit accessors repeat each @JsonProperty name
    // so that serializing a record writes the same snake_case keys it was read from.
    record Heading(
            @JsonProperty("level") byte level,
            @JsonProperty("text") String text
    ) implements NodeContent {
        @JsonProperty("level")
        public byte level() {
            return level;
        }

        @JsonProperty("text")
        public String text() {
            return text;
        }
    }

    record Paragraph(
            @JsonProperty("text") String text
    ) implements NodeContent {
        @JsonProperty("text")
        public String text() {
            return text;
        }
    }

    // This record is named List, which shadows java.util.List everywhere inside this interface.
    // That is why MetadataBlock spells out java.util.List.
    record List(
            @JsonProperty("ordered") boolean ordered
    ) implements NodeContent {
        @JsonProperty("ordered")
        public boolean ordered() {
            return ordered;
        }
    }

    record ListItem(
            @JsonProperty("text") String text
    ) implements NodeContent {
        @JsonProperty("text")
        public String text() {
            return text;
        }
    }

    record Table(
            @JsonProperty("grid") TableGrid grid
    ) implements NodeContent {
        @JsonProperty("grid")
        public TableGrid grid() {
            return grid;
        }
    }

    // All three fields are Optional, so an image may arrive without a description, a source, or an
    // index. The JSON key image_index maps to imageIndex.
    record Image(
            @JsonProperty("description") Optional<String> description,
            @JsonProperty("src") Optional<String> src,
            @JsonProperty("image_index") Optional<Integer> imageIndex
    ) implements NodeContent {
        @JsonProperty("description")
        public Optional<String> description() {
            return description;
        }

        @JsonProperty("src")
        public Optional<String> src() {
            return src;
        }

        @JsonProperty("image_index")
        public Optional<Integer> imageIndex() {
            return imageIndex;
        }
    }

    // The code text is always a plain String, while the language may be empty.
    record Code(
            @JsonProperty("text") String text,
            @JsonProperty("language") Optional<String> language
    ) implements NodeContent {
        @JsonProperty("text")
        public String text() {
            return text;
        }

        @JsonProperty("language")
        public Optional<String> language() {
            return language;
        }
    }

    // Quote and DefinitionList carry no data; the node_type value alone selects them.
    record Quote() implements NodeContent {
    }

    record DefinitionList() implements NodeContent {
    }

    // Holds one term together with its definition, both as plain strings.
    record DefinitionItem(
            @JsonProperty("term") String term,
            @JsonProperty("definition") String definition
    ) implements NodeContent {
        @JsonProperty("term")
        public String term() {
            return term;
        }

        @JsonProperty("definition")
        public String definition() {
            return definition;
        }
    }

    // Pairs a format label with the raw content string, each read from its own JSON key.
    record RawBlock(
            @JsonProperty("format") String format,
            @JsonProperty("content") String content
    ) implements NodeContent {
        @JsonProperty("format")
        public String format() {
            return format;
        }

        @JsonProperty("content")
        public String content() {
            return content;
        }
    }

    // Uses the fully qualified java.util.List because the nested List record shadows the simple
    // name.
    record MetadataBlock(
            @JsonProperty("entries") java.util.List<MetadataEntry> entries
    ) implements NodeContent {
        @JsonProperty("entries")
        public java.util.List<MetadataEntry> entries() {
            return entries;
        }
    }

    // All three fields are Optional. heading_level and heading_text map to headingLevel and
    // headingText.
    record Group(
            @JsonProperty("label") Optional<String> label,
            @JsonProperty("heading_level") Optional<Byte> headingLevel,
            @JsonProperty("heading_text") Optional<String> headingText
    ) implements NodeContent {
        @JsonProperty("label")
        public Optional<String> label() {
            return label;
        }

        @JsonProperty("heading_level")
        public Optional<Byte> headingLevel() {
            return headingLevel;
        }

        @JsonProperty("heading_text")
        public Optional<String> headingText() {
            return headingText;
        }
    }
}
