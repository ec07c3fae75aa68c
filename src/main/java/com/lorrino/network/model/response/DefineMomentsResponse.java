/*
 * Carries an error string and an untyped response payload in mResponse.
 */
package com.lorrino.network.model.response;

public class DefineMomentsResponse {
    public String error;
    public Object mResponse;
}
