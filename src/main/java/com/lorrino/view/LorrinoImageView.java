/*
 * Android ImageView that holds the LorrinoAnimatedView state in plain fields: the original left
 * and top margins, width, height and alpha, and the margins, sizes and Transition objects for the
 * inbound and outbound animation. Every accessor just stores or returns one field, so nothing set
 * here moves, resizes or fades the image; the code that animates it has to apply the values.
 */
package com.lorrino.view;

import android.content.Context;
import android.widget.ImageView;

import com.lorrino.network.model.response.Transition;

public class LorrinoImageView extends ImageView implements LorrinoAnimatedView {
    /**
     * Read by getOriginalLeftMargin and getOriginalTopMargin and written by the matching setters.
     */
    private int leftMargin;
    private int topMargin;
    private int animationLeftInboundMargin;
    private int animationTopInboundMargin;
    private int animationLeftOutboundMargin;
    private int animationTopOutboundMargin;
    /**
     * Stay null until their setters are called.
     */
    private Transition inboundTransition;
    private Transition outboundTransition;

    /**
     * Width and height pairs start at 0 until set.
     */
    private int originalWidth;
    private int originalHeight;
    private int inboundWidth;
    private int inboundHeight;
    private int outboundWidth;
    private int outboundHeight;
    /**
     * Starts at 0f, not the view's default alpha of 1, until setOriginalAlpha stores a value.
     */
    private float originalAlpha;

    /**
     * A single Context-only constructor, so the view is created in code, not inflated from XML,
     * which needs a constructor with an AttributeSet.
     */
    public LorrinoImageView(Context context) {
        super(context);
    }

    public void setAnimationLeftInboundMargin(int animationLeftInboundMargin) {
        this.animationLeftInboundMargin = animationLeftInboundMargin;
    }

    public void setAnimationTopInboundMargin(int animationTopInboundMargin) {
        this.animationTopInboundMargin = animationTopInboundMargin;
    }

    public int getAnimationLeftInboundMargin() {
        return animationLeftInboundMargin;
    }

    public int getAnimationTopInboundMargin() {
        return animationTopInboundMargin;
    }

    public void setAnimationLeftOutboundMargin(int animationLeftOutboundMargin) {
        this.animationLeftOutboundMargin = animationLeftOutboundMargin;
    }

    public void setAnimationTopOutboundMargin(int animationTopOutboundMargin) {
        this.animationTopOutboundMargin = animationTopOutboundMargin;
    }

    public int getAnimationLeftOutboundMargin() {
        return animationLeftOutboundMargin;
    }

    public int getAnimationTopOutboundMargin() {
        return animationTopOutboundMargin;
    }

    /**
     * Only the fields change; the image keeps its current position.
     */
    public void setOriginalLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setOriginalTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public int getOriginalLeftMargin() {
        return leftMargin;
    }

    public int getOriginalTopMargin() {
        return topMargin;
    }

    public void setInboundTransition(Transition inboundTransition) {
        this.inboundTransition = inboundTransition;
    }

    public void setOutboundTransition(Transition outboundTransition) {
        this.outboundTransition = outboundTransition;
    }

    public Transition getInboundTransition() {
        return inboundTransition;
    }

    public Transition getOutboundTransition() {
        return outboundTransition;
    }

    /**
     * Stores the width only; layout params are not updated.
     */
    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setInboundWidth(int inboundWidth) {
        this.inboundWidth = inboundWidth;
    }

    public void setInboundHeight(int inboundHeight) {
        this.inboundHeight = inboundHeight;
    }

    public int getInboundWidth() {
        return inboundWidth;
    }

    public int getInboundHeight() {
        return inboundHeight;
    }

    public void setOutboundWidth(int outboundWidth) {
        this.outboundWidth = outboundWidth;
    }

    public void setOutboundHeight(int outboundHeight) {
        this.outboundHeight = outboundHeight;
    }

    public int getOutboundWidth() {
        return outboundWidth;
    }

    public int getOutboundHeight() {
        return outboundHeight;
    }

    /**
     * Only the field changes; the image's visible alpha stays as it is.
     */
    public void setOriginalAlpha(float alpha) {
        this.originalAlpha = alpha;
    }

    public float getOriginalAlpha() {
        return originalAlpha;
    }
}
