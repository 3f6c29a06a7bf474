// Stand-in for Slidr's SlidrPosition: the edge a swipe starts from to close the screen.
package com.r0adkll.slidr.model;

public enum SlidrPosition {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    VERTICAL,
    HORIZONTAL
}
