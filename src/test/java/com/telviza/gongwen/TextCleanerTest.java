/*
 * Checks TextCleaner on fixed strings. cleanOcr must turn CRLF into LF, remove spaces between
 * Chinese characters, and join a sentence broken across lines and a date split over three lines.
 * suggestTopic, safeFilename and protectedNumbers are checked as well.
 */
package com.telviza.gongwen;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public class TextCleanerTest {
    @Test
    public void cleanOcrMendsGapsBrokenSentencesAndSplitDates() {
        String raw = "关于开展检查的通知\r\n各 科 室：\r\n为做好安全工作，现将有关\r\n事项通知如下。\r\n一、检查范围\r\n（一）办公区域\r\n2024年\r\n5月\r\n20日";
        assertEquals("关于开展检查的通知\n各科室：\n为做好安全工作，现将有关事项通知如下。\n一、检查范围\n（一）办公区域\n2024年5月20日",
                TextCleaner.cleanOcr(raw));
    }

    @Test
    public void suggestTopicNamesSpecificGenericAndEmptyTexts() {
        assertEquals("关于开展安全检查的通知", TextCleaner.suggestTopic("关于开展安全检查的通知\n各科室："));
        // A generic title such as 证明 gets the body's first sentence appended after an underscore,
        // without 兹证明 and the full stop.
        assertEquals("证明_张三同志在我单位工作", TextCleaner.suggestTopic("证明\n兹证明张三同志在我单位工作。\n特此证明。"));
        assertEquals("智能排版公文", TextCleaner.suggestTopic(""));
    }

    @Test
    public void safeFilenameReplacesForbiddenCharactersAndCapsLength() {
        assertEquals("a_b_c", TextCleaner.safeFilename("a<b>:c"));
        // For ..报告?, the leading dots and the trailing ? leave no trace.
        assertEquals("报告", TextCleaner.safeFilename("..报告?"));
        // Names are capped at 48 characters.
        assertEquals("一".repeat(48), TextCleaner.safeFilename("一".repeat(60)));
    }

    @Test
    public void protectedNumbersKeepsEachNumberOnceInOrder() {
        String text = "2024年5月20日拨款12.5万元，账号6222020200112233，2024年5月20日增长15%";
        // The repeated date is listed once, at its first position.
        assertEquals(List.of("2024年5月20日", "12.5万元", "6222020200112233", "15%"),
                TextCleaner.protectedNumbers(text));
    }
}
