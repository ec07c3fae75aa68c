/*
 * Text view that stores the same animation geometry as LorrinoOverlay for the LorrinoAnimatedView
 * interface, so text and container widgets can be animated the same way. Each accessor only writes
 * or reads a field, and no value is checked or derived. Before any setter runs, the size and
 * margin values are 0, alpha is 0.0 and both transitions are null.
 */
package com.lorrino.view;

import android.content.Context;
import android.widget.TextView;

import com.lorrino.network.model.response.Transition;

public class LorrinoTextView extends TextView implements LorrinoAnimatedView {

    /**
     * Held for the animation that brings the text in and the one that takes it out; no method here
     * uses them.
     */
    private Transition inboundTransition;
    private Transition outboundTransition;

    /**
     * Resting size plus the sizes at the inbound and outbound ends of its animation.
     */
    private int originalWidth, originalHeight, inboundWidth, inboundHeight,
            outboundWidth, outboundHeight; // Widget width, height
    /**
     * Opacity to come back to after an animation.
     */
    private float originalAlpha; // Widget alpha
    /**
     * The original-margin accessors read and write leftMargin and topMargin; the remaining four
     * give the position at each end of the animation.
     */
    private int leftMargin, topMargin, animationLeftInboundMargin,
            animationTopInboundMargin, animationLeftOutboundMargin,
            animationTopOutboundMargin; // Widget position

    public LorrinoTextView(Context context) {
        super(context);
    }

    @Override
    public void setAnimationLeftInboundMargin(int animationLeftInboundMargin) {
        this.animationLeftInboundMargin = animationLeftInboundMargin;
    }

    @Override
    public void setAnimationTopInboundMargin(int animationTopInboundMargin) {
        this.animationTopInboundMargin = animationTopInboundMargin;
    }

    @Override
    public int getAnimationLeftInboundMargin() {
        return animationLeftInboundMargin;
    }

    @Override
    public int getAnimationTopInboundMargin() {
        return animationTopInboundMargin;
    }

    @Override
    public void setAnimationLeftOutboundMargin(int animationLeftOutboundMargin) {
        this.animationLeftOutboundMargin = animationLeftOutboundMargin;
    }

    @Override
    public void setAnimationTopOutboundMargin(int animationTopOutboundMargin) {
        this.animationTopOutboundMargin = animationTopOutboundMargin;
    }

    @Override
    public int getAnimationLeftOutboundMargin() {
        return animationLeftOutboundMargin;
    }

    @Override
    public int getAnimationTopOutboundMargin() {
        return animationTopOutboundMargin;
    }

    /**
     * Only records the value; the text view's layout parameters are untouched.
     */
    @Override
    public void setOriginalLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    @Override
    public void setOriginalTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    @Override
    public int getOriginalLeftMargin() {
        return leftMargin;
    }

    @Override
    public int getOriginalTopMargin() {
        return topMargin;
    }

    @Override
    public void setInboundTransition(Transition inboundTransition) {
        this.inboundTransition = inboundTransition;
    }

    @Override
    public void setOutboundTransition(Transition outboundTransition) {
        this.outboundTransition = outboundTransition;
    }

    @Override
    public Transition getInboundTransition() {
        return inboundTransition;
    }

    @Override
    public Transition getOutboundTransition() {
        return outboundTransition;
    }

    /**
     * Recording a width here leaves the actual measured size unchanged.
     */
    @Override
    public void setOriginalWidth(int width) {
        this.originalWidth = width;
    }

    @Override
    public void setOriginalHeight(int height) {
        this.originalHeight = height;
    }

    @Override
    public int getOriginalWidth() {
        return originalWidth;
    }

    @Override
    public int getOriginalHeight() {
        return originalHeight;
    }

    @Override
    public void setInboundWidth(int width) {
        this.inboundWidth = width;
    }

    @Override
    public void setInboundHeight(int height) {
        this.inboundHeight = height;
    }

    @Override
    public int getInboundWidth() {
        return inboundWidth;
    }

    @Override
    public int getInboundHeight() {
        return inboundHeight;
    }

    @Override
    public void setOutboundWidth(int width) {
        this.outboundWidth = width;
    }

    @Override
    public void setOutboundHeight(int height) {
        this.outboundHeight = height;
    }

    @Override
    public int getOutboundWidth() {
        return outboundWidth;
    }

    @Override
    public int getOutboundHeight() {
        return outboundHeight;
    }

    /**
     * Saved as a number only; the text view's current alpha stays as it is.
     */
    @Override
    public void setOriginalAlpha(float alpha) {
        this.originalAlpha = alpha;
    }

    @Override
    public float getOriginalAlpha() {
        return originalAlpha;
    }
}
