/*
 * Public mutable fields with no checks, so callers may store any values, negative sizes included.
 */
package com.syrira.android.util;

/**
 * A position and size in pixels, as the transitions interpolate them (see NumUtil.lerp and
 * ViewUtil.setBounds).
 */
public class Rectangle {
    public int x, y, w, h;

    public Rectangle(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
