/*
 * Checks DocumentParser on a short official letter. It covers the kind given to each paragraph,
 * the merging of the sender and a date split over three lines into one signature block, the
 * preview indents and the summary counts. It also checks that a lone date, null input and blank
 * input are handled.
 */
package com.telviza.gongwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DocumentParserTest {
    /**
     * Thirteen lines give ten blocks, because the three date lines join the sender line in the
     * last block.
     */
    private static final String LETTER = "关于开展安全检查的通知\n各科室：\n为做好安全工作，现将有关事项通知如下。\n"
            + "一、检查范围\n（一）办公区域\n1.消防设施\n请认真落实。\n此致\n敬礼\n市安全生产委员会办公室\n2024年\n5月\n20日";

    @Test
    public void parseSortsALetterIntoKindsWithOneSignatureBlock() {
        List<ParagraphBlock> blocks = DocumentParser.parse(LETTER);
        List<String> kinds = new ArrayList<>();
        for (ParagraphBlock block : blocks) {
            kinds.add(block.kind);
        }
        assertEquals(List.of("title", "recipient", "body", "legal_section", "heading2", "heading3", "body",
                "ci", "jingli", "signature_block"), kinds);
        assertEquals("市安全生产委员会办公室\n2024年5月20日", blocks.get(9).text);
    }

    @Test
    public void previewIndentsOnlyIndentedKindsAndDescribeCounts() {
        List<ParagraphBlock> blocks = DocumentParser.parse(LETTER);
        String[] preview = DocumentParser.previewText(blocks).split("\n");
        assertEquals("关于开展安全检查的通知", preview[0]);
        assertEquals("各科室：", preview[1]);
        // Two ideographic spaces (U+3000) mark the indented kinds. legal_section and ci get them,
        // while title, recipient, jingli and the signature lines do not.
        assertEquals("\u3000\u3000一、检查范围", preview[3]);
        assertEquals("\u3000\u3000此致", preview[7]);
        assertEquals("敬礼", preview[8]);
        assertEquals("市安全生产委员会办公室", preview[9]);
        assertEquals("标题 1，主送机关 1，小标题 3，落款 2", DocumentParser.describe(blocks));
    }

    @Test
    public void aLoneDateStaysTitleWithoutASignatureCopy() {
        // A date on its own is counted as the title, and no signature block is made from it.
        assertEquals("标题 1，主送机关 0，小标题 0，落款 0", DocumentParser.describe(DocumentParser.parse("2026年12月16日")));
    }

    @Test
    public void nullAndBlankInputGiveNoBlocks() {
        assertTrue(DocumentParser.parse(null).isEmpty());
        // Spaces, CR/LF and the ideographic space U+3000 all count as blank.
        assertTrue(DocumentParser.parse(" \r\n\u3000\n").isEmpty());
    }
}
