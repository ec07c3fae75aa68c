/*
 * Wraps one Cn object and is nested inside ServerKnownUserImages.
 */
package com.lorrino.network.model.response;

public class KnownImages {
    public Cn cn;
}
