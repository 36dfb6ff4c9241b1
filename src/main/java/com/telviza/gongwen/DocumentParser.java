/*
 * Turns plain text, such as recognized page text, into an ordered list of labeled paragraph
 * blocks. Lines are first cleaned and split dates rejoined. parse then takes a title and/or
 * recipient from the top and peels a signature tail (a final date plus the role or organization
 * lines directly above it) from the bottom. It labels each line in between as a heading,
 * salutation or body line. previewText and describe read the resulting list to render indented
 * text and a count summary.
 */
package com.telviza.gongwen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class DocumentParser {

    /**
     * Full-line date: four Arabic or Chinese-numeral year digits, then a month of 1–12 or one to
     * three Chinese numerals, then a day of 1–31 or numerals.
     */
    private static final Pattern DATE_RE = Pattern.compile(
            "^(?:\\d{4}|[〇零一二三四五六七八九]{4})年(?:1[0-2]|0?[1-9]|[一二三四五六七八九十]{1,3})月(?:3[01]|[12]\\d|0?[1-9]|[一二三四五六七八九十]{1,3})日$");
    /**
     * A date template with empty year, month and day fields and only whitespace between them.
     */
    private static final Pattern BLANK_DATE_RE = Pattern.compile("^年[\\s\\u3000]*月[\\s\\u3000]*日$");
    /**
     * Used with find, so only the line ending counts, e.g. any line ending in the character for
     * "office" or "department".
     */
    private static final Pattern ORG_SUFFIX_RE = Pattern.compile(
            "(?:局|政府|公司|委员会|办公室|中心|学校|学院|大学|医院|研究院|所|站|部|厅|处|科|办)$");
    /**
     * One to 80 characters with no sentence-ending or semicolon punctuation, ending in an ASCII or
     * full-width colon.
     */
    private static final Pattern RECIPIENT_RE = Pattern.compile("^[^。！？!?；;]{1,80}[:：]$");
    private static final Pattern HEADING1_RE = Pattern.compile("^(?:[一二三四五六七八九十百]+、|第[一二三四五六七八九十百0-9]+[章节条])");
    private static final Pattern HEADING2_RE = Pattern.compile("^[（(][一二三四五六七八九十百0-9]+[）)]");
    /**
     * Because classifyBodyLine tests HEADING2_RE first, a digit in parentheses such as "（1）" ends
     * up as heading2, not heading3.
     */
    private static final Pattern HEADING3_RE = Pattern.compile("^(?:\\d{1,3}[.．、]|[（(]\\d{1,3}[）)]|[①②③④⑤⑥⑦⑧⑨⑩⑪⑫⑬⑭⑮⑯⑰⑱⑲⑳])");

    /**
     * Fixed section names that must be the whole line; they are labeled like first-level headings.
     */
    private static final Pattern TEXT_HEADING_RE = Pattern.compile(
            "^(?:诉讼请求|事实与理由|事实和理由|请求事项|申请理由|授权事项|教育经历|工作经历|项目经历|实习经历|技能证书|自我评价|获奖情况|求职意向|基本信息|联系方式)$");
    private static final Pattern CI_RE = Pattern.compile("^此致[：:]?$");
    private static final Pattern JINGLI_RE = Pattern.compile("^敬礼[！!]?$");
    /**
     * A party or role label, optionally followed by a parenthesized note, then a colon, e.g.
     * "甲方（盖章）：" matches.
     */
    private static final Pattern SIGNATURE_PREFIX_RE = Pattern.compile(
            "^(?:申请人|被申请人|签名|签字|单位|落款|盖章|报送单位|呈报单位|甲方|乙方|丙方|买方|卖方|借款人|出借人|收款人|付款人|委托人|受托人|原告|被告|具状人|起诉人|答辩人|上诉人|被上诉人|代理人|证明人|见证人|承诺人|联系人|负责人|法定代表人|姓名|授权人|被授权人|委托方|受托方|男方|女方|信访人|上访人|投诉人|举报人|申请执行人|被执行人)(?:[（(][^）)]*[）)])?[：:]");

    private DocumentParser() {}

    /**
     * Returns an empty list for null or blank input; otherwise blocks follow input order, with any
     * signature block always last.
     */
    public static List<ParagraphBlock> parse(String text) {
        List<String> lines = normalizedLines(text);
        List<ParagraphBlock> out = new ArrayList<>();
        if (lines.isEmpty()) {
            return out;
        }

        // Only the first line can become a title, and a recipient is accepted either first or
        // right after that title.
        int bodyStart = 0;
        String first = lines.get(0);
        if (isRecipient(first)) {
            out.add(new ParagraphBlock("recipient", first));
            bodyStart = 1;
        } else if (isTitleCandidate(first)) {
            out.add(new ParagraphBlock("title", first));
            bodyStart = 1;
            if (bodyStart < lines.size() && isRecipient(lines.get(bodyStart))) {
                out.add(new ParagraphBlock("recipient", lines.get(bodyStart)));
                bodyStart++;
            }
        }

        // The tail is found before the body loop so body classification stops at tail.bodyEnd and
        // tail lines are not labeled twice.
        TailResult tail = collectSignatureTail(lines, bodyStart);
        int i = bodyStart;
        while (i < tail.bodyEnd) {
            String line = lines.get(i);
            if (isCi(line)) {
                out.add(new ParagraphBlock("ci", line));
                i++;
                // Without a following "jingli" line, the next line is classified normally.
                if (i >= tail.bodyEnd || !isJingli(lines.get(i))) {
                    continue;
                }
                // The jingli line is consumed here and skipped by the shared i++ below.
                out.add(new ParagraphBlock("jingli", lines.get(i)));
            } else {
                out.add(classifyBodyLine(line));
            }
            i++;
        }

        if (!tail.lines.isEmpty()) {
            out.add(new ParagraphBlock("signature_block", joinLines(tail.lines)));
        }
        return out;
    }

    /**
     * Joins blocks with newlines and indents body-like kinds with two ideographic spaces; title,
     * recipient, jingli and signature_block stay flush left.
     */
    public static String previewText(List<ParagraphBlock> blocks) {
        StringBuilder sb = new StringBuilder();
        for (ParagraphBlock block : blocks) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            if (needsIndent(block.kind)) {
                sb.append("\u3000\u3000");
            }
            sb.append(block.text);
        }
        return sb.toString();
    }

    /**
     * Signature blocks count their lines rather than blocks; split with -1 keeps trailing empty
     * parts, so "a\nb" counts 2.
     */
    public static String describe(List<ParagraphBlock> blocks) {
        int title = 0;
        int recipient = 0;
        int headings = 0;
        int sign = 0;
        for (ParagraphBlock block : blocks) {
            if ("title".equals(block.kind)) {
                title++;
            }
            if ("recipient".equals(block.kind)) {
                recipient++;
            }
            if (block.kind.startsWith("heading") || "legal_section".equals(block.kind)) {
                headings++;
            }
            if ("signature_block".equals(block.kind)) {
                sign += block.text.split("\n", -1).length;
            }
        }
        return "标题 " + title + "，主送机关 " + recipient + "，小标题 " + headings + "，落款 " + sign;
    }

    private static boolean needsIndent(String kind) {
        return "body".equals(kind)
                || "legal_section".equals(kind)
                || "heading1".equals(kind)
                || "heading2".equals(kind)
                || "heading3".equals(kind)
                || "ci".equals(kind);
    }

    /**
     * Ideographic spaces become ASCII spaces because String.trim only strips characters up to
     * U+0020. Empty lines, bare seal placeholders and separator runs of two or more rule
     * characters are dropped.
     */
    private static List<String> normalizedLines(String text) {
        String raw = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n').replace('\u3000', ' ');
        List<String> out = new ArrayList<>();
        for (String line : raw.split("\n", -1)) {
            String s = line.trim();
            if (s.isEmpty()
                    || s.matches("^[（(]?\\s*(?:盖章|公章|印章|手印)\\s*[）)]?$")
                    || s.matches("^[_＿—–\\-─━=＝*＊·•.。…|│]{2,}$")) {
                continue;
            }
            out.add(s);
        }
        return coalesceDateLines(out);
    }

    /**
     * At each position it tries joining three, then two, then one consecutive lines with all
     * spaces removed. The first join that reads as a date is emitted and its lines are skipped.
     * Example: "年", "月", "日" on three lines join to a blank template, which becomes one line.
     */
    private static List<String> coalesceDateLines(List<String> input) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < input.size()) {
            boolean merged = false;
            for (int size = 3; size >= 1; size--) {
                if (i + size <= input.size()) {
                    StringBuilder joined = new StringBuilder();
                    for (int j = 0; j < size; j++) {
                        joined.append(input.get(i + j));
                    }
                    String candidate = compactSpaces(joined.toString());
                    if (isDate(candidate)) {
                        out.add(normalizeDateLine(candidate));
                        i += size;
                        merged = true;
                        break;
                    }
                }
            }
            if (!merged) {
                out.add(input.get(i));
                i++;
            }
        }
        return out;
    }

    private static String normalizeDateLine(String line) {
        String s = compactSpaces(line);
        // A blank template gets two ideographic spaces in each gap to leave room for handwriting;
        // filled dates keep their compacted form.
        return BLANK_DATE_RE.matcher(s).matches() ? "年\u3000\u3000月\u3000\u3000日" : s;
    }

    private static boolean isRecipient(String line) {
        return RECIPIENT_RE.matcher(line.trim()).matches();
    }

    /**
     * Rejects empty lines, lines of 52 or more code points, recipient lines and lines opening with
     * common body-text phrases. It also rejects lines whose last character is in any Unicode
     * punctuation category.
     */
    private static boolean isTitleCandidate(String line) {
        String s = line.trim();
        if (s.isEmpty() || s.codePointCount(0, s.length()) >= 52 || isRecipient(s)) {
            return false;
        }
        if (s.matches("^(?:今收到|今欠|今借到|兹证明|兹委托|兹介绍|本人|我|我们|经|根据|因|为了|鉴于|现将|现就|特此|此致|敬礼).*")) {
            return false;
        }
        int end = s.charAt(s.length() - 1);
        int type = Character.getType(end);
        return type != Character.CONNECTOR_PUNCTUATION
                && type != Character.DASH_PUNCTUATION
                && type != Character.START_PUNCTUATION
                && type != Character.END_PUNCTUATION
                && type != Character.OTHER_PUNCTUATION
                && type != Character.FINAL_QUOTE_PUNCTUATION
                && type != Character.INITIAL_QUOTE_PUNCTUATION;
    }

    private static String compactSpaces(String value) {
        // Java's \s does not match U+3000, so it is removed explicitly first.
        return value == null ? "" : value.replace("\u3000", "").replaceAll("\\s+", "").trim();
    }

    private static boolean isDate(String line) {
        String s = compactSpaces(line);
        return DATE_RE.matcher(s).matches() || BLANK_DATE_RE.matcher(s).matches();
    }

    private static boolean isOrganization(String line) {
        return ORG_SUFFIX_RE.matcher(line.trim()).find();
    }

    private static boolean isCi(String line) {
        return CI_RE.matcher(line.trim()).matches();
    }

    private static boolean isJingli(String line) {
        return JINGLI_RE.matcher(line.trim()).matches();
    }

    /**
     * A line counts if it starts with a role label, ends with an organization suffix, or is
     * exactly a parenthesized seal mark.
     */
    private static boolean isSignatureLine(String line) {
        String s = line.trim();
        return SIGNATURE_PREFIX_RE.matcher(s).find()
                || isOrganization(s)
                || s.equals("（盖章）")
                || s.equals("(盖章)");
    }

    private static ParagraphBlock classifyBodyLine(String line) {
        String s = line.trim();
        // Order decides the label: first-level or fixed section names first, then parenthesized
        // numbers, then other numbering. Anything else is body.
        if (HEADING1_RE.matcher(s).find() || TEXT_HEADING_RE.matcher(s).matches()) {
            return new ParagraphBlock("legal_section", s);
        }
        if (HEADING2_RE.matcher(s).find()) {
            return new ParagraphBlock("heading2", s);
        }
        if (HEADING3_RE.matcher(s).find()) {
            return new ParagraphBlock("heading3", s);
        }
        return new ParagraphBlock("body", s);
    }

    /**
     * A tail exists only when the last line at or after bodyStart is a date. Walking upward, it
     * collects consecutive signature lines, at most five above the date, and stops at the first
     * other line. Example: […, "甲方：…", "乙方：…", date] gives a three-line tail with bodyEnd at the
     * first of those lines. With no date, bodyEnd is lines.size().
     */
    private static TailResult collectSignatureTail(List<String> lines, int bodyStart) {
        int end = lines.size();
        if (end <= bodyStart || !isDate(lines.get(end - 1))) {
            return new TailResult(new ArrayList<>(), end);
        }
        end--;
        List<String> tails = new ArrayList<>();
        tails.add(normalizeDateLine(lines.get(end)));

        int cursor = end - 1;
        while (cursor >= bodyStart && tails.size() <= 5) {
            String line = lines.get(cursor);
            if (!isSignatureLine(line)) {
                break;
            }
            tails.add(0, line);
            cursor--;
        }
        return new TailResult(tails, cursor + 1);
    }

    /**
     * Date lines are normalized again on output; the other tail lines are kept as they are.
     */
    private static String joinLines(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(isDate(lines.get(i)) ? normalizeDateLine(lines.get(i)) : lines.get(i));
        }
        return sb.toString();
    }

    /**
     * Tail lines in document order, plus the exclusive end index of the body lines before them.
     */
    private static final class TailResult {
        final List<String> lines;
        final int bodyEnd;

        TailResult(List<String> lines, int bodyEnd) {
            this.lines = lines;
            this.bodyEnd = bodyEnd;
        }
    }
}
