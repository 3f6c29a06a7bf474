// Stand-in for Slidr's SlidrConfig: the settings of the swipe that closes a screen
// (edge, thresholds, scrim, listener), made with its Builder.
package com.r0adkll.slidr.model;

import android.graphics.Color;

public class SlidrConfig {
    private SlidrPosition position = SlidrPosition.LEFT;
    private float sensitivity = 1f;
    private int scrimColor = Color.BLACK;
    private float scrimStartAlpha = 0.8f;
    private float scrimEndAlpha = 0f;
    private float velocityThreshold = 5f;
    private float distanceThreshold = 0.25f;
    private boolean edgeOnly = false;
    private float edgeSize = 0.18f;
    private SlidrListener listener;

    public SlidrPosition getPosition() { return position; }

    public float getSensitivity() { return sensitivity; }

    public int getScrimColor() { return scrimColor; }

    public float getScrimStartAlpha() { return scrimStartAlpha; }

    public float getScrimEndAlpha() { return scrimEndAlpha; }

    /** Release speed, in dp per 10 ms, past which a swipe closes whatever its distance. */
    public float getVelocityThreshold() { return velocityThreshold; }

    /** Fraction of the screen's width (or height) past which a released swipe closes. */
    public float getDistanceThreshold() { return distanceThreshold; }

    public boolean isEdgeOnly() { return edgeOnly; }

    /** Fraction of the screen's width (or height) from the start edge where an edge-only swipe may begin. */
    public float getEdgeSize() { return edgeSize; }

    public SlidrListener getListener() { return listener; }

    public static class Builder {
        private final SlidrConfig config = new SlidrConfig();

        public Builder position(SlidrPosition position) {
            config.position = position;
            return this;
        }

        public Builder sensitivity(float sensitivity) {
            config.sensitivity = sensitivity;
            return this;
        }

        public Builder scrimColor(int color) {
            config.scrimColor = color;
            return this;
        }

        public Builder scrimStartAlpha(float alpha) {
            config.scrimStartAlpha = alpha;
            return this;
        }

        public Builder scrimEndAlpha(float alpha) {
            config.scrimEndAlpha = alpha;
            return this;
        }

        public Builder velocityThreshold(float threshold) {
            config.velocityThreshold = threshold;
            return this;
        }

        public Builder distanceThreshold(float threshold) {
            config.distanceThreshold = threshold;
            return this;
        }

        public Builder edge(boolean edgeOnly) {
            config.edgeOnly = edgeOnly;
            return this;
        }

        public Builder edgeSize(float edgeSize) {
            config.edgeSize = edgeSize;
            return this;
        }

        public Builder listener(SlidrListener listener) {
            config.listener = listener;
            return this;
        }

        public SlidrConfig build() {
            return config;
        }
    }
}
