// Stand-in for the native library html_to_markdown_ffi, which cannot be had here. It is not that
// library: it is a small working replacement, written from what the Java bindings call, that
// exports every symbol NativeLib looks up and converts HTML to Markdown with libxml2's HTML parser
// and nlohmann/json. extract_images, encoding, debug and tier_strategy are accepted and change
// nothing here.
#include <libxml/HTMLparser.h>
#include <libxml/HTMLtree.h>
#include <nlohmann/json.hpp>

#include <algorithm>
#include <cstdint>
#include <cstdlib>
#include <cstring>
#include <map>
#include <memory>
#include <set>
#include <string>
#include <utility>
#include <vector>

using json = nlohmann::json;
using std::string;
using std::vector;

namespace {

thread_local int64_t last_error_code = 0;
thread_local string last_error_context;

void clear_error() {
    last_error_code = 0;
    last_error_context.clear();
}

void set_error(int64_t code, const string& message) {
    last_error_code = code;
    last_error_context = message;
}

// The callbacks struct that VisitorBridge builds: one function pointer answering KEEP (0),
// REPLACE (1, with *replacement set) or STOP (2).
struct Callbacks {
    int32_t (*visit_element)(const char* context_json, const char* markdown, char** replacement);
};

struct Visitor {
    Callbacks callbacks;
};

struct Options {
    string heading_style = "atx", list_indent_type = "spaces", bullets = "-", strong_em_symbol = "*";
    string code_language, highlight_style = "double_equal", whitespace_mode = "normalized";
    string sub_symbol, sup_symbol, newline_style = "spaces", code_block_style = "backticks";
    string url_escape_style = "percent", link_style = "inline", output_format = "markdown", tier_strategy = "auto";
    int64_t list_indent_width = 2, wrap_width = 80, max_depth = -1, max_image_size = -1;
    bool escape_asterisks = false, escape_underscores = false, escape_misc = false, escape_ascii = false;
    bool autolinks = true, default_title = false, br_in_tables = false, compact_tables = false;
    bool extract_metadata = true, strip_newlines = false, wrap = false, convert_as_inline = false;
    bool skip_images = false, include_document_structure = false, infer_dimensions = true, capture_svg = false;
    bool preprocessing = false, remove_navigation = true, remove_forms = true;
    vector<string> keep_inline_images_in, strip_tags, preserve_tags, exclude_selectors;
    Visitor* visitor = nullptr;  // borrowed: freeing the options never frees it
};

struct Invalid {
    string message;
};

template <class T>
void read(const json& j, const char* key, T& out) {
    auto it = j.find(key);
    if (it == j.end() || it->is_null()) return;
    try {
        out = it->get<T>();
    } catch (const json::exception&) {
        throw Invalid{string("invalid value for option ") + key + ": " + it->dump()};
    }
}

string lower(string s) {
    std::transform(s.begin(), s.end(), s.begin(), ::tolower);
    return s;
}

void read_enum(const json& j, const char* key, string& out, std::initializer_list<const char*> allowed) {
    string value = out;
    read(j, key, value);
    value = lower(value);
    for (const char* a : allowed) {
        if (value == a) {
            out = value;
            return;
        }
    }
    throw Invalid{"unknown value '" + value + "' for option " + key};
}

Options* parse_options(const char* text) {
    json j = json::parse(text);
    if (!j.is_object()) throw Invalid{"options JSON must be an object"};
    auto o = std::make_unique<Options>();
    read_enum(j, "heading_style", o->heading_style, {"atx", "atx_closed", "setext"});
    read_enum(j, "list_indent_type", o->list_indent_type, {"spaces", "tabs"});
    read_enum(j, "highlight_style", o->highlight_style, {"double_equal", "html", "bold", "none"});
    read_enum(j, "whitespace_mode", o->whitespace_mode, {"normalized", "strict"});
    read_enum(j, "newline_style", o->newline_style, {"spaces", "backslash"});
    read_enum(j, "code_block_style", o->code_block_style, {"indented", "backticks", "tildes"});
    read_enum(j, "url_escape_style", o->url_escape_style, {"percent", "angle_brackets"});
    read_enum(j, "link_style", o->link_style, {"inline", "reference"});
    read_enum(j, "output_format", o->output_format, {"markdown", "plain"});
    read_enum(j, "tier_strategy", o->tier_strategy, {"auto"});
    read(j, "list_indent_width", o->list_indent_width);
    if (o->list_indent_width < 1) throw Invalid{"option list_indent_width must be at least 1"};
    read(j, "wrap_width", o->wrap_width);
    if (o->wrap_width < 1) throw Invalid{"option wrap_width must be at least 1"};
    read(j, "bullets", o->bullets);
    if (o->bullets.empty()) throw Invalid{"option bullets must not be empty"};
    read(j, "strong_em_symbol", o->strong_em_symbol);
    if (o->strong_em_symbol != "*" && o->strong_em_symbol != "_") {
        throw Invalid{"option strong_em_symbol must be '*' or '_', not '" + o->strong_em_symbol + "'"};
    }
    read(j, "code_language", o->code_language);
    read(j, "sub_symbol", o->sub_symbol);
    read(j, "sup_symbol", o->sup_symbol);
    read(j, "max_depth", o->max_depth);
    read(j, "max_image_size", o->max_image_size);
    read(j, "escape_asterisks", o->escape_asterisks);
    read(j, "escape_underscores", o->escape_underscores);
    read(j, "escape_misc", o->escape_misc);
    read(j, "escape_ascii", o->escape_ascii);
    read(j, "autolinks", o->autolinks);
    read(j, "default_title", o->default_title);
    read(j, "br_in_tables", o->br_in_tables);
    read(j, "compact_tables", o->compact_tables);
    read(j, "extract_metadata", o->extract_metadata);
    read(j, "strip_newlines", o->strip_newlines);
    read(j, "wrap", o->wrap);
    read(j, "convert_as_inline", o->convert_as_inline);
    read(j, "skip_images", o->skip_images);
    read(j, "include_document_structure", o->include_document_structure);
    read(j, "infer_dimensions", o->infer_dimensions);
    read(j, "capture_svg", o->capture_svg);
    read(j, "keep_inline_images_in", o->keep_inline_images_in);
    read(j, "strip_tags", o->strip_tags);
    read(j, "preserve_tags", o->preserve_tags);
    read(j, "exclude_selectors", o->exclude_selectors);
    json pre = json::object();
    read(j, "preprocessing", pre);
    if (!pre.is_object()) throw Invalid{"option preprocessing must be an object"};
    read(pre, "enabled", o->preprocessing);
    read(pre, "remove_navigation", o->remove_navigation);
    read(pre, "remove_forms", o->remove_forms);
    return o.release();
}

// ---- small text and tree helpers ----

bool contains(const vector<string>& list, const string& s) {
    return std::find(list.begin(), list.end(), s) != list.end();
}

bool is_space(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
}

string trim(const string& s) {
    size_t b = 0, e = s.size();
    while (b < e && is_space(s[b])) b++;
    while (e > b && is_space(s[e - 1])) e--;
    return s.substr(b, e - b);
}

string collapse(const string& s) {
    string out;
    for (char c : s) {
        if (!is_space(c)) out += c;
        else if (out.empty() || out.back() != ' ') out += ' ';
    }
    return out;
}

string join(const vector<string>& parts, const string& sep) {
    string out;
    for (size_t i = 0; i < parts.size(); i++) out += (i ? sep : "") + parts[i];
    return out;
}

string replace_all(string s, const string& from, const string& to) {
    for (size_t p = s.find(from); p != string::npos; p = s.find(from, p + to.size())) s.replace(p, from.size(), to);
    return s;
}

size_t utf8_length(const string& s) {
    return std::count_if(s.begin(), s.end(), [](char c) { return (c & 0xC0) != 0x80; });
}

size_t longest_run(const string& s, char c) {
    size_t best = 0, run = 0;
    for (char x : s) best = std::max(best, run = (x == c) ? run + 1 : 0);
    return best;
}

bool is_integer(const string& s) {
    return !s.empty() && s.size() < 10 && std::all_of(s.begin(), s.end(), ::isdigit);
}

// Prefixes every line after the first; empty lines stay empty.
string indent_rest(const string& s, const string& indent) {
    string out;
    for (size_t i = 0; i < s.size(); i++) {
        out += s[i];
        if (s[i] == '\n' && i + 1 < s.size() && s[i + 1] != '\n') out += indent;
    }
    return out;
}

string prefix_lines(const string& s, const string& prefix) {
    string bare = prefix.substr(0, prefix.find_last_not_of(' ') + 1);
    return (s.empty() || s[0] == '\n' ? bare : prefix) + replace_all(indent_rest(s, prefix), "\n\n", "\n" + bare + "\n");
}

string name(xmlNodePtr n) {
    return n->name ? string(reinterpret_cast<const char*>(n->name)) : "";
}

string attr(xmlNodePtr n, const char* key, bool* present = nullptr) {
    xmlChar* v = xmlGetProp(n, BAD_CAST key);
    if (present) *present = v != nullptr;
    string s = v ? reinterpret_cast<const char*>(v) : "";
    xmlFree(v);
    return s;
}

json attr_or_null(xmlNodePtr n, const char* key) {
    bool present;
    string v = attr(n, key, &present);
    return present ? json(v) : json(nullptr);
}

json other_attributes(xmlNodePtr n, std::initializer_list<const char*> taken) {
    json out = json::object();
    for (xmlAttrPtr a = n->properties; a; a = a->next) {
        string key = reinterpret_cast<const char*>(a->name);
        if (std::none_of(taken.begin(), taken.end(), [&](const char* t) { return key == t; })) out[key] = attr(n, key.c_str());
    }
    return out;
}

string text_of(xmlNodePtr n) {
    xmlChar* v = xmlNodeGetContent(n);
    string s = v ? reinterpret_cast<const char*>(v) : "";
    xmlFree(v);
    return s;
}

// The text of an element, whitespace collapsed and trimmed.
string clean_text(xmlNodePtr n) {
    return trim(collapse(text_of(n)));
}

string html_of(xmlNodePtr n) {
    xmlBufferPtr buf = xmlBufferCreate();
    htmlNodeDump(buf, n->doc, n);
    string s(reinterpret_cast<const char*>(xmlBufferContent(buf)), xmlBufferLength(buf));
    xmlBufferFree(buf);
    return s;
}

vector<xmlNodePtr> elements(xmlNodePtr n) {
    vector<xmlNodePtr> out;
    for (xmlNodePtr c = n ? n->children : nullptr; c; c = c->next) {
        if (c->type == XML_ELEMENT_NODE) out.push_back(c);
    }
    return out;
}

xmlNodePtr find_element(xmlNodePtr n, bool (*match)(const string&)) {
    for (xmlNodePtr c : elements(n)) {
        if (match(name(c))) return c;
        if (xmlNodePtr found = find_element(c, match)) return found;
    }
    return nullptr;
}

bool is_heading(const string& t) {
    return t.size() == 2 && t[0] == 'h' && t[1] >= '1' && t[1] <= '6';
}

bool is_block(const string& t) {
    static const std::set<string> blocks = {
        "address", "article", "aside", "blockquote", "body", "caption", "center", "dd", "details", "div",
        "dl", "dt", "fieldset", "figcaption", "figure", "footer", "form", "header", "hr", "html", "li",
        "main", "nav", "ol", "p", "pre", "section", "summary", "table", "tbody", "td", "tfoot", "th",
        "thead", "tr", "ul"};
    return is_heading(t) || blocks.count(t) > 0;
}

bool is_group(const string& t) {
    static const std::set<string> groups = {"section", "article", "aside", "nav", "header", "footer", "main"};
    return groups.count(t) > 0;
}

string node_type(const string& t) {
    static const std::map<string, string> types = {
        {"p", "paragraph"}, {"blockquote", "blockquote"}, {"ul", "list"}, {"ol", "list"}, {"li", "list_item"},
        {"a", "link"}, {"img", "image"}, {"strong", "strong"}, {"b", "strong"}, {"em", "emphasis"},
        {"i", "emphasis"}, {"code", "code"}, {"pre", "code_block"}, {"table", "table"}, {"tr", "table_row"},
        {"td", "table_cell"}, {"th", "table_cell"}, {"br", "line_break"}, {"hr", "horizontal_rule"},
        {"dl", "definition_list"}, {"dt", "definition_term"}, {"dd", "definition_description"},
        {"del", "strikethrough"}, {"s", "strikethrough"}, {"mark", "highlight"}, {"sub", "subscript"},
        {"sup", "superscript"}};
    if (is_heading(t)) return "heading";
    auto it = types.find(t);
    return it == types.end() ? "element" : it->second;
}

// The rows of a table, directly under it or in thead, tbody and tfoot.
vector<xmlNodePtr> table_rows(xmlNodePtr table) {
    vector<xmlNodePtr> rows;
    for (xmlNodePtr c : elements(table)) {
        string t = name(c);
        if (t == "tr") rows.push_back(c);
        if (t == "thead" || t == "tbody" || t == "tfoot") {
            for (xmlNodePtr r : elements(c)) {
                if (name(r) == "tr") rows.push_back(r);
            }
        }
    }
    return rows;
}

vector<xmlNodePtr> table_cells(xmlNodePtr row) {
    vector<xmlNodePtr> cells;
    for (xmlNodePtr c : elements(row)) {
        if (name(c) == "td" || name(c) == "th") cells.push_back(c);
    }
    return cells;
}

json table_grid(xmlNodePtr table) {
    json rows = json::array();
    for (xmlNodePtr r : table_rows(table)) {
        json cells = json::array();
        for (xmlNodePtr c : table_cells(r)) cells.push_back(clean_text(c));
        rows.push_back(cells);
    }
    return {{"cells", rows}};
}

// The language of a code block, from a language-X or lang-X class on the pre or its first child.
string code_language_of(xmlNodePtr pre) {
    vector<xmlNodePtr> candidates = elements(pre);
    candidates.insert(candidates.begin(), pre);
    candidates.resize(std::min<size_t>(candidates.size(), 2));
    for (xmlNodePtr n : candidates) {
        string classes = " " + collapse(attr(n, "class"));
        for (const char* prefix : {" language-", " lang-"}) {
            size_t p = classes.find(prefix);
            if (p != string::npos) {
                size_t b = p + strlen(prefix);
                return classes.substr(b, classes.find(' ', b) - b);
            }
        }
    }
    return "";
}

string code_text(xmlNodePtr pre) {
    string code = text_of(pre);
    if (!code.empty() && code[0] == '\n') code.erase(0, 1);
    return code.substr(0, code.find_last_not_of('\n') + 1);
}

// Text of a list item without the text of the lists nested in it.
string item_text(xmlNodePtr n) {
    string out;
    for (xmlNodePtr c = n->children; c; c = c->next) {
        if (c->type == XML_TEXT_NODE) out += text_of(c);
        else if (c->type == XML_ELEMENT_NODE && name(c) != "ul" && name(c) != "ol") out += item_text(c);
    }
    return out;
}

// An absolute http(s) or protocol-relative URL; u is lower-cased.
bool is_external(const string& u) {
    return u.rfind("http://", 0) == 0 || u.rfind("https://", 0) == 0 || u.rfind("//", 0) == 0;
}

string link_type(const string& href) {
    string h = lower(href);
    if (h.rfind("#", 0) == 0) return "anchor";
    if (h.rfind("mailto:", 0) == 0) return "email";
    if (h.rfind("tel:", 0) == 0) return "phone";
    if (is_external(h)) return "external";
    size_t colon = h.find(':');
    bool scheme = colon != string::npos && colon > 0 && isalpha(h[0]) &&
                  std::all_of(h.begin(), h.begin() + colon, [](char c) { return isalnum(c) || c == '+' || c == '-' || c == '.'; });
    return scheme ? "other" : "internal";
}

// Depth of an element counted from the children of body (0).
int64_t depth_of(xmlNodePtr n) {
    int64_t depth = 0;
    for (xmlNodePtr p = n->parent; p && p->type == XML_ELEMENT_NODE && name(p) != "body"; p = p->parent) depth++;
    return depth;
}

struct Stop {};

struct Ctx {
    bool inline_mode = false;  // blocks become inline text (convert_as_inline, headings, table cells)
    bool cell = false;
    string image_parent;  // the heading or cell an image stands in
    size_t list_level = 0;
    string marker;  // marker of the list item being rendered
};

struct Piece {
    string md;
    bool block;
};

struct Block {
    string text;
    bool list;
};

class Converter {
public:
    explicit Converter(const Options& options) : o(options) {}

    const Options& o;
    json links = json::array(), images = json::array(), tables = json::array(), warnings = json::array();
    std::map<xmlNodePtr, size_t> image_index;
    vector<string> references;  // reference link definitions, "destination \"title\"", numbered from 1
    bool depth_warned = false;

    bool plain() const { return o.output_format == "plain"; }
    bool normalized() const { return o.whitespace_mode == "normalized"; }

    bool excluded(xmlNodePtr n) const {
        string t = name(n);
        for (const string& raw : o.exclude_selectors) {
            string sel = trim(raw);
            size_t p = sel.find_first_of(".#");
            string tag = sel.substr(0, p);
            if (sel.empty() || p + 1 == sel.size() || (!tag.empty() && tag != t)) continue;
            if (p == string::npos) return true;
            string value = sel.substr(p + 1);
            if (sel[p] == '#' && attr(n, "id") == value) return true;
            if (sel[p] == '.' && (" " + collapse(attr(n, "class")) + " ").find(" " + value + " ") != string::npos) return true;
        }
        return false;
    }

    // Drops script and style, the elements that preprocessing removes and those matching exclude_selectors.
    void prune(xmlNodePtr n) {
        for (xmlNodePtr c : elements(n)) {
            string t = name(c);
            bool drop = t == "script" || t == "style" || excluded(c) ||
                        (o.preprocessing && ((o.remove_navigation && t == "nav") || (o.remove_forms && t == "form")));
            if (drop) {
                xmlUnlinkNode(c);
                xmlFreeNode(c);
            } else {
                prune(c);
            }
        }
    }

    // ---- metadata ----

    void add_image(xmlNodePtr n, const string& src, const string& type) {
        if (type == "data_uri" && o.max_image_size >= 0) {
            size_t comma = src.find(',');
            size_t payload = comma == string::npos ? 0 : src.size() - comma - 1;
            if (src.substr(0, comma).find(";base64") != string::npos) {
                size_t padding = (src.back() == '=') + (src[src.size() - 2] == '=');
                payload = payload / 4 * 3 - std::min(payload / 4 * 3, padding);
            }
            if (payload > static_cast<size_t>(o.max_image_size)) {
                warnings.push_back({{"message", "image of " + std::to_string(payload) + " bytes exceeds max_image_size " +
                                                    std::to_string(o.max_image_size) + " and was left out"}});
                return;
            }
        }
        string w = attr(n, "width"), h = attr(n, "height");
        json dims = o.infer_dimensions && is_integer(w) && is_integer(h) ? json{{"width", std::stoi(w)}, {"height", std::stoi(h)}} : json(nullptr);
        image_index[n] = images.size();
        images.push_back({{"src", src}, {"alt", attr_or_null(n, "alt")}, {"title", attr_or_null(n, "title")}, {"dimensions", dims},
                          {"image_type", type}, {"attributes", other_attributes(n, {"src", "alt", "title", "width", "height"})}});
    }

    void collect(xmlNodePtr n) {
        for (xmlNodePtr c : elements(n)) {
            string t = name(c);
            bool has_href;
            string href = attr(c, "href", &has_href);
            if (t == "a" && has_href) {
                json rel = json::array();
                for (string rest = trim(collapse(attr(c, "rel"))); !rest.empty();) {
                    size_t sp = rest.find(' ');
                    rel.push_back(rest.substr(0, sp));
                    rest = sp == string::npos ? "" : rest.substr(sp + 1);
                }
                links.push_back({{"href", href}, {"text", clean_text(c)}, {"title", attr_or_null(c, "title")},
                                 {"link_type", link_type(href)}, {"rel", rel}, {"attributes", other_attributes(c, {"href", "title", "rel"})}});
            } else if (t == "img") {
                string src = attr(c, "src"), l = lower(src);
                add_image(c, src, l.rfind("data:", 0) == 0 ? "data_uri" : is_external(l) ? "external" : "relative");
            } else if (t == "svg" && o.capture_svg) {
                add_image(c, html_of(c), "inline_svg");
                continue;
            }
            collect(c);
        }
    }

    // ---- document structure ----

    static json node(json content, json children = json::array()) {
        return {{"content", std::move(content)}, {"children", std::move(children)}};
    }

    json document_nodes(xmlNodePtr n) {
        json out = json::array();
        for (xmlNodePtr c : elements(n)) {
            string t = name(c);
            if (contains(o.preserve_tags, t)) {
                out.push_back(node({{"node_type", "raw_block"}, {"format", "html"}, {"content", html_of(c)}}));
            } else if (is_heading(t)) {
                out.push_back(node({{"node_type", "heading"}, {"level", t[1] - '0'}, {"text", clean_text(c)}}));
            } else if (t == "p") {
                out.push_back(node({{"node_type", "paragraph"}, {"text", clean_text(c)}}, document_nodes(c)));
            } else if (t == "ul" || t == "ol") {
                json items = json::array();
                for (xmlNodePtr li : elements(c)) {
                    items.push_back(node({{"node_type", "list_item"}, {"text", trim(collapse(item_text(li)))}}, document_nodes(li)));
                }
                out.push_back(node({{"node_type", "list"}, {"ordered", t == "ol"}}, items));
            } else if (t == "table") {
                out.push_back(node({{"node_type", "table"}, {"grid", table_grid(c)}}));
            } else if (t == "img") {
                auto it = image_index.find(c);
                out.push_back(node({{"node_type", "image"}, {"description", attr_or_null(c, "alt")}, {"src", attr_or_null(c, "src")},
                                    {"image_index", it == image_index.end() ? json(nullptr) : json(it->second)}}));
            } else if (t == "pre") {
                string lang = code_language_of(c);
                out.push_back(node({{"node_type", "code"}, {"text", code_text(c)}, {"language", lang.empty() ? json(nullptr) : json(lang)}}));
            } else if (t == "blockquote") {
                out.push_back(node({{"node_type", "quote"}}, document_nodes(c)));
            } else if (t == "dl") {
                json items = json::array();
                for (xmlNodePtr d : elements(c)) {
                    string text = clean_text(d);
                    if (name(d) == "dt") items.push_back(node({{"node_type", "definition_item"}, {"term", text}, {"definition", ""}}));
                    if (name(d) == "dd" && !items.empty()) {
                        string& def = items.back()["content"]["definition"].get_ref<string&>();
                        def += (def.empty() ? "" : "\n") + text;
                    }
                }
                out.push_back(node({{"node_type", "definition_list"}}, items));
            } else if (is_group(t)) {
                bool labelled;
                string label = attr(c, "aria-label", &labelled);
                xmlNodePtr h = find_element(c, is_heading);
                out.push_back(node({{"node_type", "group"}, {"label", labelled ? label : t},
                                    {"heading_level", h ? json(name(h)[1] - '0') : json(nullptr)},
                                    {"heading_text", h ? json(clean_text(h)) : json(nullptr)}},
                                   document_nodes(c)));
            } else {
                for (auto& child : document_nodes(c)) out.push_back(child);
            }
        }
        return out;
    }

    // ---- rendering ----

    string escape(const string& s) const {
        if (plain()) return s;
        string out;
        for (char c : s) {
            bool esc = (o.escape_ascii && c > 0 && ispunct(static_cast<unsigned char>(c))) ||
                       (o.escape_asterisks && c == '*') || (o.escape_underscores && c == '_') ||
                       (o.escape_misc && strchr("\\`[]#+-!|<>", c) != nullptr);
            if (esc) out += '\\';
            out += c;
        }
        return out;
    }

    // Moves the whitespace at the ends of inner outside the delimiters; replace drops the text between them.
    static string around(const string& inner, const string& open, const string& close, bool replace = false) {
        string core = trim(inner);
        if (core.empty()) return inner;
        size_t lead = inner.find(core);
        return inner.substr(0, lead) + open + (replace ? "" : core) + close + inner.substr(lead + core.size());
    }

    string destination(const string& url) const {
        if (url.find_first_of(" ()") == string::npos) return url;
        if (o.url_escape_style == "angle_brackets") return "<" + url + ">";
        return replace_all(replace_all(replace_all(url, " ", "%20"), "(", "%28"), ")", "%29");
    }

    static string title_part(const string& title, bool present) {
        return present ? " \"" + replace_all(title, "\"", "\\\"") + "\"" : "";
    }

    // Ends an inline run: tidies its whitespace and adds it as a block.
    void flush(string& run, vector<Block>& out, const Ctx& c) const {
        string s;
        if (normalized()) {
            for (size_t i = 0; i < run.size();) {
                if (run[i] != ' ') {
                    s += run[i++];
                    continue;
                }
                size_t j = run.find_first_not_of(' ', i);
                if (j != string::npos && run[j] == '\n') {
                    if (j - i >= 2) s += "  ";  // a line break written as two spaces
                } else if (s.empty() || s.back() != '\n') {
                    s += ' ';
                }
                i = j == string::npos ? run.size() : j;
            }
        } else {
            s = run;
        }
        run.clear();
        s = trim(s);
        if (s.empty()) return;
        out.push_back({o.wrap && !c.inline_mode ? wrap(s) : s, false});
    }

    string wrap(const string& s) const {
        vector<string> lines;
        size_t start = 0;
        for (size_t nl; start <= s.size(); start = nl + 1) {
            nl = s.find('\n', start);
            if (nl == string::npos) nl = s.size();
            string line = s.substr(start, nl - start);
            size_t end = line.find_last_not_of(' ') + 1;
            string tail = line.substr(end), cur;
            line.resize(end);
            for (size_t b = 0; b < line.size();) {
                size_t e = std::min(line.find(' ', b), line.size());
                string word = line.substr(b, e - b);
                b = e + 1;
                if (word.empty()) continue;
                if (!cur.empty() && utf8_length(cur) + 1 + utf8_length(word) > static_cast<size_t>(o.wrap_width)) {
                    lines.push_back(cur);
                    cur = word;
                } else {
                    cur += (cur.empty() ? "" : " ") + word;
                }
            }
            lines.push_back(cur + tail);
        }
        return join(lines, "\n");
    }

    vector<Block> blocks(xmlNodePtr n, const Ctx& c) {
        vector<Block> out;
        string run;
        for (xmlNodePtr k = n->children; k; k = k->next) {
            if (k->type == XML_TEXT_NODE || k->type == XML_CDATA_SECTION_NODE) {
                string text = text_of(k);
                run += escape(normalized() ? collapse(text) : text);
            } else if (k->type == XML_ELEMENT_NODE) {
                Piece p = render(k, c);
                if (!p.block) {
                    run += p.md;
                } else if (c.inline_mode) {
                    run += " " + p.md + " ";
                } else {
                    flush(run, out, c);
                    if (!p.md.empty()) out.push_back({p.md, name(k) == "ul" || name(k) == "ol"});
                }
            }
        }
        flush(run, out, c);
        return out;
    }

    string children(xmlNodePtr n, const Ctx& c, const string& sep) {
        vector<string> texts;
        for (const Block& b : blocks(n, c)) texts.push_back(b.text);
        return join(texts, c.inline_mode ? " " : sep);
    }

    Piece render(xmlNodePtr n, const Ctx& c) {
        string t = name(n);
        bool block = is_block(t);
        if (o.max_depth >= 0 && depth_of(n) >= o.max_depth) {
            if (!depth_warned) warnings.push_back({{"message", "content nested deeper than max_depth " + std::to_string(o.max_depth) + " was dropped"}});
            depth_warned = true;
            return {"", block};
        }
        string md;
        if (contains(o.preserve_tags, t)) md = html_of(n);
        else if (contains(o.strip_tags, t)) md = children(n, c, "\n\n");
        else if (c.inline_mode && block && t != "table") md = children(n, c, " ");
        else md = element(n, t, c, block);
        return {visit(n, t, md, block), block};
    }

    string visit(xmlNodePtr n, const string& t, const string& md, bool block) {
        if (!o.visitor) return md;
        json parent = n->parent && n->parent->type == XML_ELEMENT_NODE ? json(name(n->parent)) : json(nullptr);
        int64_t index = 0;
        for (xmlNodePtr s = n->prev; s; s = s->prev) index += s->type == XML_ELEMENT_NODE;
        string context = json{{"node_type", node_type(t)}, {"tag_name", t}, {"depth", depth_of(n)}, {"index_in_parent", index},
                              {"parent_tag", parent}, {"is_inline", !block}}.dump();
        char* replacement = nullptr;
        int32_t answer = o.visitor->callbacks.visit_element(context.c_str(), md.c_str(), &replacement);
        if (answer == 2) throw Stop{};
        return answer == 1 && replacement ? string(replacement) : md;
    }

    string element(xmlNodePtr n, const string& t, const Ctx& c, bool block) {
        if (is_heading(t)) {
            Ctx h = c;
            h.inline_mode = true;
            h.image_parent = t;
            string text = children(n, h, " ");
            if (text.empty() || plain()) return text;
            int level = t[1] - '0';
            if (o.heading_style == "setext" && level <= 2) return text + "\n" + string(utf8_length(text), level == 1 ? '=' : '-');
            string hashes(level, '#');
            return hashes + " " + text + (o.heading_style == "atx_closed" ? " " + hashes : "");
        }
        if (t == "br") {
            if (c.inline_mode) return c.cell && o.br_in_tables ? "<br>" : " ";
            return plain() ? "\n" : o.newline_style == "backslash" ? "\\\n" : "  \n";
        }
        if (t == "hr") return plain() ? "" : "---";
        if (t == "pre") return code_block(n);
        if (t == "img") return image(n, c);
        if (t == "ul" || t == "ol") return list(n, t, c);
        if (t == "li") return list_item(n, c);
        if (t == "table") return table(n, c);
        if (t == "dl") return definition_list(n, c);
        if (t == "code" && !plain()) {
            string code = normalized() ? collapse(text_of(n)) : text_of(n);
            if (code.empty()) return "";
            string fence(longest_run(code, '`') + 1, '`');
            string pad = code.front() == '`' || code.back() == '`' ? " " : "";
            return fence + pad + code + pad + fence;
        }
        string inner = children(n, c, block ? "\n\n" : " ");
        if (plain()) return inner;
        string strong = o.strong_em_symbol + o.strong_em_symbol;
        if (t == "blockquote") return prefix_lines(inner, "> ");
        if (t == "a") return link(n, inner);
        if (t == "strong" || t == "b") return around(inner, strong, strong);
        if (t == "em" || t == "i") return around(inner, o.strong_em_symbol, o.strong_em_symbol);
        if (t == "del" || t == "s") return around(inner, "~~", "~~");
        if (t == "sub") return around(inner, o.sub_symbol, o.sub_symbol);
        if (t == "sup") return around(inner, o.sup_symbol, o.sup_symbol);
        if (t == "mark") {
            if (o.highlight_style == "double_equal") return around(inner, "==", "==");
            if (o.highlight_style == "html") return around(inner, "<mark>", "</mark>");
            if (o.highlight_style == "bold") return around(inner, strong, strong);
        }
        return inner;
    }

    string link(xmlNodePtr n, const string& inner) {
        bool has_href, has_title;
        string href = attr(n, "href", &has_href), title = attr(n, "title", &has_title);
        if (!has_href) return inner;
        if (o.autolinks && !href.empty() && clean_text(n) == href) return around(inner, "<" + href + ">", "", true);
        if (!has_title && o.default_title) {
            title = href;
            has_title = true;
        }
        if (o.link_style == "reference") {
            string definition = destination(href) + title_part(title, has_title);
            auto it = std::find(references.begin(), references.end(), definition);
            size_t number = it - references.begin() + 1;
            if (it == references.end()) references.push_back(definition);
            return around(inner, "[", "][" + std::to_string(number) + "]");
        }
        return around(inner, "[", "](" + destination(href) + title_part(title, has_title) + ")");
    }

    string image(xmlNodePtr n, const Ctx& c) {
        if (o.skip_images) return "";
        bool has_title;
        string alt = attr(n, "alt"), title = attr(n, "title", &has_title);
        if (plain() || (!c.image_parent.empty() && !contains(o.keep_inline_images_in, c.image_parent))) return alt;
        return "![" + alt + "](" + destination(attr(n, "src")) + title_part(title, has_title) + ")";
    }

    string code_block(xmlNodePtr n) const {
        string code = code_text(n), lang = code_language_of(n);
        if (plain()) return code;
        if (o.code_block_style == "indented") return "    " + indent_rest(code, "    ");
        char f = o.code_block_style == "tildes" ? '~' : '`';
        string fence(std::max<size_t>(3, longest_run(code, f) + 1), f);
        return fence + (lang.empty() ? o.code_language : lang) + "\n" + code + "\n" + fence;
    }

    string list(xmlNodePtr n, const string& t, const Ctx& c) {
        Ctx item = c;
        item.list_level = c.list_level + 1;
        string out;
        size_t number = 1;
        for (xmlNodePtr li : elements(n)) {
            item.marker = plain() ? "" : t == "ol" ? std::to_string(number++) + ". " : string(1, o.bullets[c.list_level % o.bullets.size()]) + " ";
            string md = render(li, item).md;
            if (!md.empty()) out += (out.empty() ? "" : "\n") + md;
        }
        return out;
    }

    string list_item(xmlNodePtr n, const Ctx& c) {
        vector<Block> parts = blocks(n, c);
        string body;
        for (size_t i = 0; i < parts.size(); i++) body += (i == 0 ? "" : parts[i].list ? "\n" : "\n\n") + parts[i].text;
        string indent = o.list_indent_type == "tabs" ? "\t" : string(o.list_indent_width, ' ');
        return plain() ? body : body.empty() ? trim(c.marker) : c.marker + indent_rest(body, indent);
    }

    string table(xmlNodePtr n, const Ctx& c) {
        vector<vector<string>> rows;
        vector<xmlNodePtr> trs = table_rows(n);
        size_t columns = 0;
        for (xmlNodePtr tr : trs) {
            vector<string> cells;
            for (xmlNodePtr td : table_cells(tr)) {
                Ctx cell = c;
                cell.inline_mode = cell.cell = true;
                cell.image_parent = name(td);
                cells.push_back(replace_all(render(td, cell).md, "|", "\\|"));
            }
            columns = std::max(columns, cells.size());
            rows.push_back(cells);
        }
        vector<string> lines, texts;
        string sep = o.compact_tables ? "|" : " | ", edge = o.compact_tables ? "|" : "| ", end = o.compact_tables ? "|" : " |";
        for (size_t i = 0; i < rows.size(); i++) {
            rows[i].resize(columns);
            texts.push_back(join(rows[i], " "));
            string line = visit(trs[i], "tr", edge + join(rows[i], sep) + end, true);
            if (line.empty()) continue;
            lines.push_back(line);
            if (lines.size() == 1) lines.push_back(edge + join(vector<string>(columns, "---"), sep) + end);
        }
        string md = join(lines, "\n");
        tables.push_back({{"grid", table_grid(n)}, {"markdown", md}});
        return plain() || c.inline_mode ? join(texts, c.inline_mode ? " " : "\n") : md;
    }

    string definition_list(xmlNodePtr n, const Ctx& c) {
        Ctx line = c;
        line.inline_mode = true;
        string out;
        bool after_definition = false;
        for (xmlNodePtr d : elements(n)) {
            string md = render(d, line).md;
            if (md.empty()) continue;
            bool definition = name(d) == "dd";
            string sep = out.empty() ? "" : !definition && after_definition ? "\n\n" : "\n";
            out += sep + (definition && !plain() ? ": " : "") + md;
            after_definition = definition;
        }
        return out;
    }
};

json metadata_entries(xmlNodePtr head) {
    json entries = json::array();
    for (xmlNodePtr c : elements(head)) {
        bool named;
        string key = attr(c, "name", &named);
        if (name(c) == "title") entries.push_back({{"key", "title"}, {"value", clean_text(c)}});
        if (name(c) == "meta" && named) entries.push_back({{"key", key}, {"value", attr(c, "content")}});
    }
    return entries;
}

json convert(const char* html, const Options& o) {
    string input = html;
    if (o.strip_newlines) std::replace_if(input.begin(), input.end(), [](char c) { return c == '\n' || c == '\r'; }, ' ');
    std::unique_ptr<xmlDoc, void (*)(xmlDocPtr)> doc(
        htmlReadMemory(input.data(), static_cast<int>(input.size()), nullptr, "UTF-8",
                       HTML_PARSE_RECOVER | HTML_PARSE_NOERROR | HTML_PARSE_NOWARNING | HTML_PARSE_NONET),
        xmlFreeDoc);
    Converter cv(o);
    xmlNodePtr root = doc ? xmlDocGetRootElement(doc.get()) : nullptr, body = nullptr, head = nullptr;
    if (root) {
        cv.prune(root);
        for (xmlNodePtr c : elements(root)) {
            if (name(c) == "body") body = c;
            if (name(c) == "head") head = c;
        }
    }
    if (body && o.extract_metadata) cv.collect(body);
    Ctx ctx;
    ctx.inline_mode = o.convert_as_inline;
    string content = body ? cv.children(body, ctx, "\n\n") : "";
    if (!cv.references.empty()) {
        vector<string> definitions;
        for (size_t i = 0; i < cv.references.size(); i++) definitions.push_back("[" + std::to_string(i + 1) + "]: " + cv.references[i]);
        content += "\n\n" + join(definitions, "\n");
    }
    if (o.convert_as_inline) std::replace(content.begin(), content.end(), '\n', ' ');
    content = content.substr(0, content.find_last_not_of(" \t\n") + 1);
    if (!content.empty()) content += "\n";
    json document = nullptr;
    if (o.include_document_structure) {
        json nodes = json::array(), entries = head ? metadata_entries(head) : json::array();
        if (!entries.empty()) nodes.push_back(Converter::node({{"node_type", "metadata_block"}, {"entries", entries}}));
        if (body) {
            for (auto& n : cv.document_nodes(body)) nodes.push_back(n);
        }
        document = {{"nodes", nodes}};
    }
    return {{"content", content},
            {"document", document},
            {"metadata", {{"links", cv.links}, {"images", cv.images}}},
            {"tables", cv.tables},
            {"warnings", cv.warnings}};
}

}  // namespace

extern "C" {

void* htm_convert(const char* html, const void* options) {
    clear_error();
    if (!html) {
        set_error(1, "html must not be NULL");
        return nullptr;
    }
    static const Options defaults;
    try {
        return new json(convert(html, options ? *static_cast<const Options*>(options) : defaults));
    } catch (const Stop&) {
        set_error(2, "conversion stopped by the visitor");
    } catch (const std::exception& e) {
        set_error(2, string("conversion failed: ") + e.what());
    }
    return nullptr;
}

char* htm_conversion_result_to_json(const void* result) {
    clear_error();
    if (!result) {
        set_error(1, "result must not be NULL");
        return nullptr;
    }
    return strdup(static_cast<const json*>(result)->dump(-1, ' ', false, json::error_handler_t::replace).c_str());
}

void htm_conversion_result_free(void* result) {
    delete static_cast<json*>(result);
}

void htm_free_string(char* s) {
    free(s);
}

void htm_free_bytes(uint8_t* ptr, int64_t, int64_t) {
    free(ptr);
}

int64_t htm_last_error_code() {
    return last_error_code;
}

const char* htm_last_error_context() {
    return last_error_context.c_str();
}

void* htm_conversion_options_from_json(const char* text) {
    clear_error();
    if (!text) {
        set_error(1, "options JSON must not be NULL");
        return nullptr;
    }
    try {
        return parse_options(text);
    } catch (const Invalid& e) {
        set_error(1, e.message);
    } catch (const json::exception& e) {
        set_error(1, string("malformed options JSON: ") + e.what());
    }
    return nullptr;
}

void htm_conversion_options_free(void* options) {
    delete static_cast<Options*>(options);
}

void* htm_visitor_create(const Callbacks* callbacks) {
    clear_error();
    if (!callbacks || !callbacks->visit_element) {
        set_error(1, "visitor callbacks must not be NULL");
        return nullptr;
    }
    return new Visitor{*callbacks};
}

void htm_visitor_free(void* visitor) {
    delete static_cast<Visitor*>(visitor);
}

void htm_visitor_handle_free(void* visitor) {
    htm_visitor_free(visitor);
}

void htm_options_set_visitor(void* options, void* visitor) {
    if (options) static_cast<Options*>(options)->visitor = static_cast<Visitor*>(visitor);
}

}  // extern "C"
