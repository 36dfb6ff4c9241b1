/*
 * Pairs a paragraph kind label with its text; both fields are final.
 */
package com.telviza.gongwen;

public final class ParagraphBlock {
    public final String kind;
    public final String text;

    public ParagraphBlock(String kind, String text) {
        this.kind = kind;
        this.text = text;
    }
}
