/*
 * Cleans OCR text from Chinese-language documents and derives a filename-safe topic from it.
 * cleanOcr runs normalizeLine on each line, drops empty lines, applies fixed phrase corrections,
 * rejoins dates split across up to three lines, then merges wrapped lines into paragraphs.
 * Structured lines such as headings, signatures, field labels, dates and closing formulas stay on
 * their own lines. suggestTopic picks a title or first meaningful sentence and passes it through
 * safeFilename, and protectedNumbers lists date, long-digit and amount tokens. The only shared
 * state is the immutable static patterns and title set.
 */
package com.telviza.gongwen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextCleaner {
    /**
     * First lines that only name a document type; suggestTopic appends a content suffix to these
     * instead of using them alone, and only an exact trimmed match counts.
     */
    private static final Set<String> GENERIC_TITLES = new HashSet<String>(Arrays.asList(
        "证明", "说明", "申请书", "委托书", "诉讼状", "起诉状", "合同", "协议", "欠条", "借条", "收条",
        "情况反映", "简历", "试卷", "通知", "报告"
    ));
    /**
     * A whole line of 1 to 80 characters without sentence punctuation that ends in a colon, for
     * example "各位领导：", is treated as a salutation.
     */
    private static final Pattern RECIPIENT = Pattern.compile("^[^。！？!?；;]{1,80}[:：]$");
    /**
     * Only a numbering prefix is tested, so "一、", "第3条", "（二）" and "12." all count as headings.
     */
    private static final Pattern HEADING = Pattern.compile("^(?:[一二三四五六七八九十百]+、|第[一二三四五六七八九十百0-9]+[章节条]|[（(][一二三四五六七八九十百0-9]+[）)]|\\d{1,3}[.．、])");
    /**
     * Year, month and day may use Arabic or Chinese numerals; only the Arabic month and day are
     * range-limited (1-12, 1-31).
     */
    private static final Pattern DATE = Pattern.compile("^(?:\\d{4}|[〇零一二三四五六七八九]{4})年(?:1[0-2]|0?[1-9]|[一二三四五六七八九十]{1,3})月(?:3[01]|[12]\\d|0?[1-9]|[一二三四五六七八九十]{1,3})日$");
    private static final Pattern BLANK_DATE = Pattern.compile("^年[\\s　]*月[\\s　]*日$");
    private static final Pattern SIGNATURE = Pattern.compile("^(?:申请人|被申请人|签名|签字|单位|落款|盖章|报送单位|呈报单位|借款人|出借人|收款人|付款人|委托人|受托人|原告|被告|承诺人|联系人|负责人|法定代表人|证明人|见证人)(?:[（(][^）)]*[）)])?[：:]");
    private static final Pattern KEY_VALUE = Pattern.compile("^(?:姓名|性别|年龄|民族|籍贯|住址|电话|联系电话|身份证号?|学历|专业|毕业院校|工作单位|求职意向|甲方|乙方|收款人|申请人|委托人|受托人|原告|被告)[：:]");
    /**
     * Alternation order matters: "2023年5月1日" is taken whole as a date before the digit-run or
     * amount branches can split it.
     */
    private static final Pattern NUMBER_TOKEN = Pattern.compile("\\d{4}年\\d{1,2}月\\d{1,2}日|\\d{6,}[Xx]?|\\d+(?:\\.\\d+)?(?:万元|元|%)");
    private static final Pattern INVALID_FILE = Pattern.compile("[<>:\"/\\\\|?*\\r\\n\\t]");

    private TextCleaner() {}

    /**
     * A null input returns an empty string.
     */
    public static String cleanOcr(String raw) {
        if (raw == null) return "";
        String normalized = raw.replace("\r\n", "\n").replace('\r', '\n').replace('\u3000', ' ');
        String[] input = normalized.split("\n", -1);
        List<String> lines = new ArrayList<String>();
        for (String item : input) {
            String line = normalizeLine(item);
            if (!line.isEmpty()) lines.add(line);
        }
        // The corrections run per line before merging, so a phrase split across two physical lines
        // is not corrected.
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, lines.get(i)
                .replace("谈不是", "谈不上").replace("鸟叫独鸣", "鸟叫虫鸣")
                .replace("年夜梦回", "午夜梦回").replace("留下仰印记", "留下印记")
                .replace("越亲越远", "越来越远").replace("马克思生义者", "马克思主义者")
                .replace("战战兢的", "战战兢兢地").replace("完成善个人", "完成后整个人")
                .replace("不好至", "不好受"));
        }
        // Coalescing comes first so that a rejoined date is seen as a structured line by
        // mergePhysicalLines and is not glued to its neighbours.
        lines = coalesceDateLines(lines);
        return mergePhysicalLines(lines);
    }

    private static String normalizeLine(String line) {
        String text = line == null ? "" : line.trim();
        text = text.replace("\ufe59", "（").replace("\ufe5a", "）")
            .replace("\ufe55", "：").replace("\ufe50", "，").replace("\ufe51", "、")
            .replace("\ufe54", "；").replace("\ufe56", "？").replace("\ufe57", "！")
            .replace("．", ".").replace("／", "/");
        // Only spaces between two characters in U+4E00 to U+9FFF are removed; spaces beside
        // full-width punctuation remain.
        text = text.replaceAll("(?<=[\\u4e00-\\u9fff])[ \\t]+(?=[\\u4e00-\\u9fff])", "");
        text = text.replaceAll("(?<=[\\u4e00-\\u9fff])\\s+(?=\\d)", "");
        text = text.replaceAll("(?<=\\d)\\s+(?=[\\u4e00-\\u9fff])", "");
        text = text.replaceAll("(?<=[\\u4e00-\\u9fff]),(?=[\\u4e00-\\u9fff])", "，");
        // Any ASCII colon right after a CJK character becomes full-width, whatever follows it.
        text = text.replaceAll("(?<=[\\u4e00-\\u9fff]):", "：");
        text = text.replaceAll("(?<=[\\u4e00-\\u9fff]);", "；");
        text = text.replaceAll("[，,]{2,}", "，").replaceAll("[。.]{3,}", "……");
        text = text.replaceAll("[（(]\\s*(?:盖章|公章|印章|手印)\\s*[）)]", "");
        text = text.replaceAll("^(?:盖章|公章|印章|手印)$", "");
        // A line made only of two or more rule characters, such as "______" or "====", becomes
        // empty and is dropped by the caller.
        text = text.replaceAll("(?i)^[_＿—–\\-─━=＝*＊·•.。…|│]{2,}$", "");
        return text.trim();
    }

    /**
     * Appends a line to the previous result entry only when the previous input line was marked as
     * continuing and the current line is not structured. For example, "我于去年在" followed by "公司工作。"
     * becomes one line, while a following "此致" stays separate.
     */
    private static String mergePhysicalLines(List<String> lines) {
        if (lines.isEmpty()) return "";
        List<String> result = new ArrayList<String>();
        boolean previousContinues = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            boolean structured = isDateLike(line)
                || SIGNATURE.matcher(line).find()
                || KEY_VALUE.matcher(line).find()
                || HEADING.matcher(line).find()
                || line.equals("此致")
                || line.matches("^敬礼[！!]?$");
            // charAt assumes a non-empty line; cleanOcr guarantees this by dropping empty lines
            // first.
            boolean sentenceEndsHere = "。！？!?；;：:".indexOf(line.charAt(line.length() - 1)) >= 0;
            if (result.isEmpty()) {
                result.add(line);
            } else {
                String previous = result.get(result.size() - 1);
                char previousEnd = previous.charAt(previous.length() - 1);
                // previousContinues describes the last input line, while previousEnd checks the
                // last merged entry; both must indicate an unfinished sentence.
                boolean previousLooksLikeFragment = previousContinues
                    && !structured
                    && "。！？!?；;：:".indexOf(previousEnd) < 0;
                if (previousLooksLikeFragment) {
                    result.set(result.size() - 1, previous + line);
                } else {
                    result.add(line);
                }
            }
            // Only the first line can be held back as a title, so a heading without final
            // punctuation is not joined to the body.
            boolean startsLikeTitle = i == 0 && isTitleLike(line);
            previousContinues = !structured && !sentenceEndsHere && !startsLikeTitle;
        }
        StringBuilder output = new StringBuilder();
        for (String line : result) {
            if (output.length() > 0) output.append('\n');
            output.append(line);
        }
        return output.toString();
    }

    /**
     * Greedily tries spans of 3, 2, then 1 line, so "2023年", "5月", "1日" becomes "2023年5月1日". A
     * single-line date is also rewritten without spaces, and any other line passes through
     * unchanged.
     */
    private static List<String> coalesceDateLines(List<String> lines) {
        List<String> result = new ArrayList<String>();
        int index = 0;
        while (index < lines.size()) {
            boolean merged = false;
            for (int span = 3; span >= 1; span--) {
                if (index + span > lines.size()) continue;
                StringBuilder joined = new StringBuilder();
                for (int offset = 0; offset < span; offset++) {
                    joined.append(lines.get(index + offset));
                }
                String compact = compactSpaces(joined.toString());
                if (!isDateLike(compact)) continue;
                result.add(normalizeDateLine(compact));
                index += span;
                merged = true;
                break;
            }
            if (!merged) {
                result.add(lines.get(index));
                index++;
            }
        }
        return result;
    }

    private static String compactSpaces(String value) {
        // Removes both ideographic and ordinary whitespace, so "2023 年 5 月" matches the date
        // patterns.
        return value == null ? "" : value.replace("　", "").replaceAll("\\s+", "").trim();
    }

    private static boolean isDateLike(String value) {
        String compact = compactSpaces(value);
        return DATE.matcher(compact).matches() || BLANK_DATE.matcher(compact).matches();
    }

    private static String normalizeDateLine(String value) {
        String compact = compactSpaces(value);
        // Every blank date becomes one fixed form with two ideographic spaces between its parts.
        if (BLANK_DATE.matcher(compact).matches()) return "年　　月　　日";
        return compact;
    }

    /**
     * With no non-empty lines, returns the default name. For lines "证明" and "兹证明该同志在我单位工作三年。",
     * "证明" is title-like but shorter than 5 characters, so the second line is used: its opener and
     * punctuation are stripped, the text is cut at "。", and the result is "证明_该同志在我单位工作三年".
     */
    public static String suggestTopic(String correctedText) {
        List<String> lines = nonEmptyLines(correctedText);
        if (lines.isEmpty()) return "智能排版公文";
        String first = lines.get(0).trim();
        if (isTitleLike(first) && first.length() >= 5 && !GENERIC_TITLES.contains(first)) {
            return safeFilename(first);
        }
        String candidate = first;
        // Skips a title or salutation line and any following salutation or date lines to reach the
        // first body line. Otherwise the first line itself is the candidate.
        if (isTitleLike(first) || RECIPIENT.matcher(first).matches()) {
            for (int i = 1; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (RECIPIENT.matcher(line).matches() || DATE.matcher(line).matches()) continue;
                candidate = line;
                break;
            }
        }
        // Commas and colons are deleted here, before the sentence split, so only 。！？; and their
        // ASCII forms end the candidate.
        candidate = candidate.replaceFirst("^(?:兹证明|兹委托|兹介绍|今收到|今欠|今借到|本人|我们|我|关于)", "")
            .replaceAll("(?:身份证号?|电话|手机号?|账号|卡号)[：:]?[0-9Xx\\-]{6,}", "")
            .replaceAll("\\d{6,}[Xx]?", "")
            .replaceAll("[，,、：:\\s]+", "");
        candidate = candidate.split("[。！？!?；;]", 2)[0];
        String suffix = candidate.length() > 20 ? candidate.substring(0, 20) : candidate;
        suffix = suffix.replace("从事", "").replaceFirst("^(?:的|了|在|于|自|从|我单位|本人|单位|我)+", "");
        if (suffix.length() > 20) suffix = suffix.substring(0, 20);
        if (GENERIC_TITLES.contains(first)) {
            return safeFilename(suffix.isEmpty() ? first : first + "_" + suffix);
        }
        return safeFilename(suffix.isEmpty() ? first : suffix);
    }

    /**
     * Replaces illegal path characters, removes whitespace, strips leading dots and trailing
     * underscores, and collapses underscore runs. It then cuts the result to 48 characters and
     * trims trailing dots, spaces and underscores exposed by the cut; an empty result gives the
     * default name.
     */
    public static String safeFilename(String value) {
        String safe = value == null ? "" : value;
        safe = INVALID_FILE.matcher(safe).replaceAll("_");
        safe = safe.replaceAll("\\s+", "").replaceAll("^\\.+|_+$", "");
        safe = safe.replaceAll("_+", "_");
        if (safe.length() > 48) safe = safe.substring(0, 48);
        safe = safe.replaceAll("[ ._]+$", "");
        return safe.isEmpty() ? "智能排版公文" : safe;
    }

    /**
     * Returns distinct tokens in the order they first appear; a null text gives an empty list.
     */
    public static List<String> protectedNumbers(String text) {
        List<String> result = new ArrayList<String>();
        Matcher matcher = NUMBER_TOKEN.matcher(text == null ? "" : text);
        while (matcher.find()) {
            if (!result.contains(matcher.group())) result.add(matcher.group());
        }
        return result;
    }

    private static List<String> nonEmptyLines(String text) {
        String normalized = (text == null ? "" : text).replace("\r\n", "\n").replace('\r', '\n');
        String[] raw = normalized.split("\n", -1);
        List<String> result = new ArrayList<String>();
        for (String line : raw) if (!line.trim().isEmpty()) result.add(line.trim());
        return result;
    }

    /**
     * Rejects lines of 52 or more characters, salutations, lines opening with a formulaic body or
     * closing phrase, and lines ending in any punctuation, including commas. So "关于加强安全管理的通知" is
     * title-like.
     */
    private static boolean isTitleLike(String line) {
        String trimmed = line == null ? "" : line.trim();
        if (trimmed.isEmpty() || trimmed.length() >= 52 || RECIPIENT.matcher(trimmed).matches()) return false;
        if (trimmed.matches("^(?:今收到|今欠|今借到|兹证明|兹委托|兹介绍|本人|我|我们|经|根据|因|为了|鉴于|现将|现就|特此|此致|敬礼).*")) return false;
        return "。！？!?；;：:，,、".indexOf(trimmed.charAt(trimmed.length() - 1)) < 0;
    }
}
