/*
 * Lays out a list of typed paragraph blocks onto A4-sized PDF pages with Android's PdfDocument and
 * writes the result to a stream. write() renders the document into a scratch buffer with several
 * candidate layouts to compare page counts and last-page contents, then renders the chosen layout
 * again into the real output. render() walks the blocks top to bottom, keeping one baseline y,
 * breaking to a new page whenever the next line would cross the bottom margin, and returns
 * statistics about the final page. Those statistics decide whether a layout leaves an orphaned
 * body line or a signature alone on its last page.
 */
package com.telviza.gongwen;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PdfWriter {
    /**
     * Page size in PostScript points, as PdfDocument.PageInfo expects: 595 x 842 is A4.
     */
    private static final int PAGE_W = 595;
    private static final int PAGE_H = 842;
    /**
     * Extra inset, in points, of the right-aligned signature lines inside the right margin.
     */
    private static final float SIGNATURE_RIGHT = 48f;

    /**
     * Tried in order when one page is required; the first layout that renders to a single page is
     * used. Later entries shrink margins, type size and line advance.
     */
    private static final Layout[] SINGLE_PAGE_PROFILES = new Layout[]{
            Layout.standard(),
            new Layout(56.7f, 56.7f, 56.7f, 56.7f, 15, 24.5f, 21),
            new Layout(42.52f, 42.52f, 42.52f, 42.52f, 14, 21, 20),
            new Layout(42.52f, 42.52f, 42.52f, 42.52f, 14, 18.5f, 20)
    };

    /**
     * Candidates for avoiding a lonely last page. All are rendered in order, and a later one
     * replaces the current choice only when the rule in write() prefers it.
     */
    private static final Layout[] ORPHAN_GUARD_PROFILES = new Layout[]{
            new Layout(79.37f, 73.7f, 104.88f, 99.21f, 16, 26, 22),
            new Layout(79.37f, 73.7f, 104.88f, 99.21f, 16, 24.5f, 22),
            new Layout(56.7f, 56.7f, 56.7f, 56.7f, 16, 24.5f, 21),
            new Layout(42.52f, 42.52f, 56.7f, 56.7f, 15, 22, 21),
            new Layout(42.52f, 42.52f, 42.52f, 42.52f, 14, 20, 20)
    };

    private PdfWriter() {}

    /**
     * Same as the four-argument form with no single-page requirement.
     */
    public static void write(OutputStream out, List<ParagraphBlock> blocks, String pageNumberStyle) throws Exception {
        write(out, blocks, pageNumberStyle, false);
    }

    public static void write(OutputStream out, List<ParagraphBlock> blocks, String pageNumberStyle, boolean requireSinglePage) throws Exception {
        int style = 0;
        // Trial renders go into this buffer and are discarded; it is reset before each reuse.
        ByteArrayOutputStream scratch = new ByteArrayOutputStream();
        // Baseline statistics: standard layout, no page numbers.
        RenderStats stats = render(scratch, blocks, style, Layout.standard());

        if (requireSinglePage) {
            for (Layout layout : SINGLE_PAGE_PROFILES) {
                scratch.reset();
                RenderStats candidate = render(scratch, blocks, style, layout);
                // A fitting profile is rendered a second time into the real output stream, with no
                // page numbers.
                if (candidate.pageCount == 1) {
                    render(out, blocks, style, layout);
                    return;
                }
            }
        }

        Layout layout = Layout.standard();
        // If no single-page profile fit, the search starts from the tightest single-page profile
        // instead of the standard one, then still tries the orphan-guard candidates against it.
        if (stats.needsOrphanGuard() || requireSinglePage) {
            if (requireSinglePage) {
                layout = SINGLE_PAGE_PROFILES[SINGLE_PAGE_PROFILES.length - 1];
                scratch.reset();
                stats = render(scratch, blocks, style, layout);
            }
            for (Layout candidate : ORPHAN_GUARD_PROFILES) {
                scratch.reset();
                RenderStats candidateStats = render(scratch, blocks, style, candidate);
                // && binds tighter than ||: a candidate wins if it has no orphan problem and
                // scores at least as well, or if the current choice has a problem and the
                // candidate scores strictly higher.
                if (!candidateStats.needsOrphanGuard() && candidateStats.guardQuality() >= stats.guardQuality()
                        || stats.needsOrphanGuard() && candidateStats.guardQuality() > stats.guardQuality()) {
                    stats = candidateStats;
                    layout = candidate;
                }
            }
        }
        // Page numbers are drawn only when the chosen layout spans more than one page; a nonzero
        // style value switches them on in finishCanvas.
        int pageNumbers = stats.pageCount > 1 ? stats.pageCount : style;
        render(out, blocks, pageNumbers, layout);
    }

    /**
     * Draws every block with one layout, writes the PDF to out, and reports how the text fell on
     * the last page. Heights are compared against PAGE_H - bottom before drawing, and y is a text
     * baseline.
     */
    private static RenderStats render(OutputStream out, List<ParagraphBlock> blocks, int pageNumberStyle, Layout layout) throws Exception {
        PdfDocument document = new PdfDocument();
        Paint body = paint(layout.bodySize, false, Color.BLACK);
        Paint title = paint(layout.titleSize, true, Color.BLACK);
        Paint number = paint(12, false, Color.BLACK);
        body.setTextAlign(Paint.Align.LEFT);
        title.setTextAlign(Paint.Align.CENTER);
        number.setTextAlign(Paint.Align.CENTER);
        // Standard layout example: 595 - 79.37 - 73.7 = 441.93 points of text width.
        float width = PAGE_W - layout.left - layout.right;
        int pageIndex = 1;
        PdfDocument.Page page = newPage(document, pageIndex);
        Canvas canvas = page.getCanvas();
        // Replaced on every page break, so after the loop it describes only the last page.
        PageCounter counter = new PageCounter();
        float y = layout.top;
        for (ParagraphBlock block : blocks) {
            String kind = block.kind;
            String safeText = block.text == null ? "" : block.text;
            if ("signature_block".equals(kind)) {
                // Four blank line advances separate the signature from what came before.
                y += layout.line * 4;
                // Carriage returns are dropped so CRLF text splits like LF text. Limit -1 keeps
                // trailing empty lines. Each one still takes a line and counts as a signature line.
                String[] lines = safeText.replace("\r", "").split("\n", -1);
                for (String line : lines) {
                    // Standard layout example: y starts at 104.88 and the limit is 842 - 99.21 =
                    // 742.79, so 22 lines of 28 points fit per page.
                    if (y + layout.line > PAGE_H - layout.bottom) {
                        finishCanvas(document, page, canvas, number, pageNumberStyle, pageIndex++);
                        page = newPage(document, pageIndex);
                        canvas = page.getCanvas();
                        counter = new PageCounter();
                        y = layout.top;
                    }
                    // Right-aligned, so in the standard layout each line ends at x = 595 - 73.7 -
                    // 48 = 473.3.
                    Paint signature = paint(layout.bodySize, false, Color.BLACK);
                    signature.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(line, PAGE_W - layout.right - SIGNATURE_RIGHT, y, signature);
                    counter.signatureLines++;
                    y += layout.line;
                }
                continue;
            }
            if ("title".equals(kind)) {
                List<String> lines = wrapPlain(safeText, title, width);
                for (String line : lines) {
                    // Title lines advance by line + 6, so the break test uses the same height.
                    if (y + layout.line + 6 > PAGE_H - layout.bottom) {
                        finishCanvas(document, page, canvas, number, pageNumberStyle, pageIndex++);
                        page = newPage(document, pageIndex);
                        canvas = page.getCanvas();
                        counter = new PageCounter();
                        y = layout.top;
                    }
                    canvas.drawText(line, PAGE_W / 2f, y, title);
                    counter.nonSignatureLines++;
                    y += layout.line + 6;
                }
                // One extra line advance separates the title from the following block.
                y += layout.line;
                continue;
            }
            boolean indentFirst = "heading1".equals(kind) || "legal_section".equals(kind)
                    || "heading2".equals(kind) || "heading3".equals(kind) || "body".equals(kind) || "ci".equals(kind);
            // Recipient and closing lines are never justified; everything else is.
            boolean justify = indentFirst || !("recipient".equals(kind) || "jingli".equals(kind));
            // First-line indent of two characters' width, e.g. 32 points at body size 16.
            float indent = indentFirst ? layout.bodySize * 2 : 0;
            float rightEdge = PAGE_W - layout.right;
            // Each newline starts a separate paragraph; an empty one still uses one line height
            // and can trigger a page break.
            for (String paragraphText : safeText.replace("\r", "").split("\n", -1)) {
                if (paragraphText.isEmpty()) {
                    if (y + layout.line > PAGE_H - layout.bottom) {
                        finishCanvas(document, page, canvas, number, pageNumberStyle, pageIndex++);
                        page = newPage(document, pageIndex);
                        canvas = page.getCanvas();
                        counter = new PageCounter();
                        y = layout.top;
                    }
                    y += layout.line;
                    continue;
                }
                String rest = paragraphText;
                boolean first = true;
                while (!rest.isEmpty()) {
                    float startX = layout.left + (first ? indent : 0);
                    // Keeps the width positive even if the indent reaches the right margin.
                    float maxW = Math.max(1, rightEdge - startX);
                    int count = body.breakText(rest, true, maxW, null);
                    // Forces at least one character per line so a glyph wider than maxW cannot
                    // stop the loop.
                    if (count <= 0) {
                        count = 1;
                    }
                    String line = rest.substring(0, count);
                    rest = rest.substring(count);
                    boolean lastVisualLine = rest.isEmpty();
                    if (y + layout.line > PAGE_H - layout.bottom) {
                        finishCanvas(document, page, canvas, number, pageNumberStyle, pageIndex++);
                        page = newPage(document, pageIndex);
                        canvas = page.getCanvas();
                        counter = new PageCounter();
                        y = layout.top;
                    }
                    // The final line of a paragraph stays left-aligned instead of being stretched.
                    if (justify && !lastVisualLine) {
                        drawJustified(canvas, line, startX, rightEdge, y, body);
                    } else {
                        canvas.drawText(line, startX, y, body);
                    }
                    // Only indented kinds count toward bodyLines, which needsOrphanGuard tests for
                    // a single stranded line.
                    if (indentFirst) {
                        counter.bodyLines++;
                    }
                    counter.nonSignatureLines++;
                    y += layout.line;
                    first = false;
                }
            }
        }
        // The last page is finished here because the loop only finishes pages when it breaks.
        finishCanvas(document, page, canvas, number, pageNumberStyle, pageIndex);
        try {
            document.writeTo(out);
        } finally {
            document.close();
        }
        RenderStats stats = new RenderStats();
        // pageIndex rises once per page break, so it equals the number of pages.
        stats.pageCount = pageIndex;
        stats.lastPageBodyLines = counter.bodyLines;
        stats.lastPageNonSignatureLines = counter.nonSignatureLines;
        stats.lastPageSignatureLines = counter.signatureLines;
        return stats;
    }

    /**
     * Stretches a line to fill left..right by drawing each code point separately and spreading the
     * leftover width evenly between them. Surrogate pairs stay together because it steps by code
     * point.
     */
    private static void drawJustified(Canvas canvas, String text, float left, float right, float y, Paint paint) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int codePoints = text.codePointCount(0, text.length());
        if (codePoints <= 1) {
            canvas.drawText(text, left, y, paint);
            return;
        }
        // Example: 10 code points measuring 400 in a 418-point span give a gap of 18 / 9 = 2
        // points. An overlong line gets a gap of 0.
        float gap = Math.max(0, (right - left) - paint.measureText(text)) / (codePoints - 1);
        float x = left;
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            int next = index + Character.charCount(codePoint);
            String visible = text.substring(index, next);
            canvas.drawText(visible, x, y, paint);
            x += paint.measureText(visible) + gap;
            index = next;
        }
    }

    /**
     * pageIndex becomes the page number in the PDF's page info.
     */
    private static PdfDocument.Page newPage(PdfDocument document, int pageIndex) {
        return document.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageIndex).create());
    }

    /**
     * Draws the centered page number 28 points above the bottom edge when pageNumberStyle > 0,
     * then closes the page; no drawing on that canvas may follow.
     */
    private static void finishCanvas(PdfDocument document, PdfDocument.Page page, Canvas canvas, Paint number, int pageNumberStyle, int pageIndex) {
        if (pageNumberStyle > 0) {
            canvas.drawText(String.valueOf(pageIndex), PAGE_W / 2f, PAGE_H - 28f, number);
        }
        document.finishPage(page);
    }

    /**
     * Anti-aliased paint in the serif family, bold or normal.
     */
    private static Paint paint(float size, boolean bold, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setColor(color);
        p.setTypeface(Typeface.create("serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return p;
    }

    /**
     * Splits text on newlines, then greedily fills each piece to maxWidth with breakText. Empty
     * pieces become empty lines, and at least one character goes on each line.
     */
    private static List<String> wrapPlain(String text, Paint paint, float maxWidth) {
        List<String> out = new ArrayList<>();
        for (String para : text.replace("\r", "").split("\n", -1)) {
            if (para.isEmpty()) {
                out.add("");
                continue;
            }
            String rest = para;
            while (!rest.isEmpty()) {
                int count = paint.breakText(rest, true, maxWidth, null);
                if (count <= 0) {
                    count = 1;
                }
                out.add(rest.substring(0, count));
                rest = rest.substring(count);
            }
        }
        if (out.isEmpty()) {
            out.add("");
        }
        return out;
    }

    /**
     * Page margins, body text size, line advance and title size, all in points.
     */
    private static final class Layout {
        final float left;
        final float right;
        final float top;
        final float bottom;
        final float bodySize;
        final float line;
        final float titleSize;

        Layout(float left, float right, float top, float bottom, float bodySize, float line, float titleSize) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
            this.bodySize = bodySize;
            this.line = line;
            this.titleSize = titleSize;
        }

        static Layout standard() {
            return new Layout(79.37f, 73.7f, 104.88f, 99.21f, 16, 28, 22);
        }
    }

    /**
     * Line tallies for the page being drawn.
     */
    private static final class PageCounter {
        int bodyLines;
        int nonSignatureLines;
        int signatureLines;
    }

    /**
     * Page count plus the line tallies of the last page, used to compare layouts.
     */
    private static final class RenderStats {
        int pageCount;
        int lastPageBodyLines;
        int lastPageNonSignatureLines;
        int lastPageSignatureLines;

        /**
         * A single-page result never needs a guard. Otherwise, the last page is flagged when it
         * has exactly one body line, or signature lines with nothing else.
         */
        boolean needsOrphanGuard() {
            if (pageCount <= 1) {
                return false;
            }
            return lastPageBodyLines == 1 || lastPageSignatureLines > 0 && lastPageNonSignatureLines == 0;
        }

        /**
         * Higher is better. Example: two pages, last page with 3 other lines and 2 signature lines
         * gives 30 + 8 - 4 = 34; a last page with only signature lines on two pages gives -30 - 4
         * = -34.
         */
        int guardQuality() {
            int score = lastPageNonSignatureLines * 10;
            if (lastPageSignatureLines > 0 && lastPageNonSignatureLines > 0) {
                score += 8;
            }
            if (lastPageSignatureLines > 0 && lastPageNonSignatureLines == 0) {
                score -= 30;
            }
            if (lastPageBodyLines == 1) {
                score -= 15;
            }
            score -= pageCount * 2;
            return score;
        }
    }
}
