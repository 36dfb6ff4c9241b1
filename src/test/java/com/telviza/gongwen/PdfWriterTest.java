/*
 * Renders parsed or hand-made blocks with PdfWriter into memory and reloads them with PDFBox. The
 * checks cover the A4 size, the page count, page numbers and the single-page option. hasPageNumber
 * reads a page's first image XObject, so these tests expect each page to carry its content as an
 * image.
 */
package com.telviza.gongwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfWriterTest {
    private static final String PARAGRAPH = "为进一步做好安全生产工作，切实保障人民群众生命财产安全，现就有关事项通知如下，"
            + "请各单位结合实际认真贯彻落实，确保各项措施落到实处，取得实效，并按时报送工作情况。";

    @Test
    public void shortLetterGivesOneUnnumberedA4Page() throws Exception {
        List<ParagraphBlock> blocks = DocumentParser.parse("关于开展安全检查的通知\n各科室：\n" + PARAGRAPH
                + "\n市安全生产委员会办公室\n2024年5月20日");
        try (PDDocument pdf = write(blocks, false)) {
            assertEquals(1, pdf.getNumberOfPages());
            // 595 × 842 points is A4 (210 × 297 mm at 72 points per inch).
            assertEquals(595f, pdf.getPage(0).getMediaBox().getWidth(), 0.01f);
            assertEquals(842f, pdf.getPage(0).getMediaBox().getHeight(), 0.01f);
            // A letter that fits on one page gets no page number.
            assertFalse(hasPageNumber(pdf.getPage(0)));
        }
    }

    @Test
    public void longTextSpansNumberedPages() throws Exception {
        try (PDDocument pdf = write(paragraphs(40), false)) {
            // Forty long paragraphs run past two pages, and in that case page 1 carries a number.
            assertTrue(pdf.getNumberOfPages() > 2);
            assertTrue(hasPageNumber(pdf.getPage(0)));
        }
    }

    @Test
    public void twoPageTextFitsOnOnePageOnlyWhenRequired() throws Exception {
        List<ParagraphBlock> blocks = paragraphs(8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The three-argument overload serves as the reference. With eight paragraphs it gives two
        // pages, while the same blocks written with the single-page flag set give one.
        PdfWriter.write(out, blocks, "");
        try (PDDocument standard = Loader.loadPDF(out.toByteArray()); PDDocument single = write(blocks, true)) {
            assertEquals(2, standard.getNumberOfPages());
            assertEquals(1, single.getNumberOfPages());
        }
    }

    @Test
    public void loneSignatureOnLastPageIsPulledBack() throws Exception {
        List<ParagraphBlock> blocks = new ArrayList<>();
        // Twenty short body paragraphs plus the signature must still end on one page. This is the
        // case where the signature alone would otherwise open a second page.
        for (int i = 0; i < 20; i++) {
            blocks.add(new ParagraphBlock("body", "特此通知。"));
        }
        blocks.add(new ParagraphBlock("signature_block", "市安全生产委员会办公室\n2024年5月20日"));
        try (PDDocument pdf = write(blocks, false)) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }

    @Test
    public void emptyBlockListGivesOneValidPage() throws Exception {
        // Even with no blocks, the output is a loadable PDF with one page.
        try (PDDocument pdf = write(new ArrayList<>(), false)) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }

    /**
     * The page-number style is empty, yet longTextSpansNumberedPages still finds a number, so an
     * empty style does not turn numbering off.
     */
    private static PDDocument write(List<ParagraphBlock> blocks, boolean singlePage) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfWriter.write(out, blocks, "", singlePage);
        return Loader.loadPDF(out.toByteArray());
    }

    private static List<ParagraphBlock> paragraphs(int count) {
        List<ParagraphBlock> blocks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            blocks.add(new ParagraphBlock("body", PARAGRAPH));
        }
        return blocks;
    }

    /** Looks for ink where the number sits, centred 28 points above the bottom edge. */
    private static boolean hasPageNumber(PDPage page) throws Exception {
        COSName name = page.getResources().getXObjectNames().iterator().next();
        BufferedImage image = ((PDImageXObject) page.getResources().getXObject(name)).getImage();
        // Converts PDF points to image pixels. For example, an image 1190 pixels wide gives a
        // scale of 2, and the searched rows become 1604–1627.
        float scale = image.getWidth() / 595f;
        // The band lies 802 to 814 points from the top (40 to 28 above the bottom) and x 280–315,
        // around the page's centre at 297.5.
        for (int y = (int) ((842 - 40) * scale); y < (int) ((842 - 28) * scale); y++) {
            for (int x = (int) (280 * scale); x < (int) (315 * scale); x++) {
                // The low byte is the blue channel; a value below 128 is taken as ink on the white
                // page.
                if ((image.getRGB(x, y) & 0xff) < 128) {
                    return true;
                }
            }
        }
        return false;
    }
}
