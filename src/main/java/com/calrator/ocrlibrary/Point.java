/*
 * Immutable integer pixel coordinate, used for the corners of text boxes.
 */
package com.calrator.ocrlibrary;

public class Point {
    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
