package com.lorrino.provider;

/**
 * Lorrino code block for processing
 */
public interface LorrinoBlock {
    /**
     * A single abstract method, so a lambda can implement it.
     */
    void perform(String requestId);
}
