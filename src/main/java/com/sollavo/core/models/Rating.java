/*
 * Two values a rating can take, like or unlike.
 */
package com.sollavo.core.models;

public enum Rating {
    LIKE,
    UNLIKE
}
