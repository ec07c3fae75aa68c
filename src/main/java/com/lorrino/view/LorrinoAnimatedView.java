/*
 * Contract for views that hold their own animation state: original margins, size and alpha, plus
 * separate margins, sizes and Transition objects for the inbound and outbound animation.
 * Implementers only keep these values; applying them is left to the code that animates the view.
 */
package com.lorrino.view;

import com.lorrino.network.model.response.Transition;

/**
 * Lorrino view which is able to animate
 */
public interface LorrinoAnimatedView {

    /**
     * The inbound and outbound left and top margins are pairs kept apart from the original margins
     * declared below.
     */
    void setAnimationLeftInboundMargin(int animationLeftInboundMargin);

    void setAnimationTopInboundMargin(int animationTopInboundMargin);

    int getAnimationLeftInboundMargin();

    int getAnimationTopInboundMargin();

    void setAnimationLeftOutboundMargin(int animationLeftOutboundMargin);

    void setAnimationTopOutboundMargin(int animationTopOutboundMargin);

    int getAnimationLeftOutboundMargin();

    int getAnimationTopOutboundMargin();

    void setOriginalLeftMargin(int leftMargin);

    void setOriginalTopMargin(int topMargin);

    int getOriginalLeftMargin();

    int getOriginalTopMargin();

    void setInboundTransition(Transition inboundTransition);

    void setOutboundTransition(Transition outboundTransition);

    Transition getInboundTransition();

    Transition getOutboundTransition();

    /**
     * Sizes follow the same split: one original pair, one inbound pair and one outbound pair.
     */
    void setOriginalWidth(int originalWidth);

    void setOriginalHeight(int originalHeight);

    int getOriginalWidth();

    int getOriginalHeight();

    void setInboundWidth(int inboundWidth);

    void setInboundHeight(int inboundHeight);

    int getInboundWidth();

    int getInboundHeight();

    void setOutboundWidth(int outboundWidth);

    void setOutboundHeight(int outboundHeight);

    int getOutboundWidth();

    int getOutboundHeight();

    /**
     * Alpha has only an original value; no inbound or outbound alpha is declared.
     */
    void setOriginalAlpha(float originalAlpha);

    float getOriginalAlpha();
}
