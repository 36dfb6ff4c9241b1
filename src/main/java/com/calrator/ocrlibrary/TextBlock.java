package com.calrator.ocrlibrary;

import java.util.List;

/**
 * One recognized line: its text, the corners of its box and the box's score from 0 to 1.
 */
public class TextBlock {
    public final List<Point> boxPoint;
    public final float boxScore;
    public final String text;

    public TextBlock(List<Point> boxPoint, float boxScore, String text) {
        this.boxPoint = boxPoint;
        this.boxScore = boxScore;
        this.text = text;
    }
}
