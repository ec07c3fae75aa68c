/*
 * Pairs a base URL with the KnownImages tree, whose Cn lists file names.
 */
package com.lorrino.network.model.response;

public class ServerKnownUserImages {
    public KnownImages knownImages;
    public String baseURL;
}
