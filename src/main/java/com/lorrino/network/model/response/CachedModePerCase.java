/*
 * Single-field holder for a case name, embedded in SyncRequestResponse as cachedModePerCase.
 */
package com.lorrino.network.model.response;

public class CachedModePerCase {
    public String caseName;
}
