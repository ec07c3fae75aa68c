/*
 * Declares the listener a SollavoClient notifies when its state changes.
 */
package com.sollavo.core.clients;

public class SollavoClient {

    public interface StateListener {
        void stateChanged(SollavoClient source);
    }
}
