/*
 * Wraps the list of text blocks that one detection call returns.
 */
package com.calrator.ocrlibrary;

import java.util.List;

public class OcrResult {
    public final List<TextBlock> textBlocks;

    public OcrResult(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }
}
