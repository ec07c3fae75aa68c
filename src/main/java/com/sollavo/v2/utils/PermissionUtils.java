/*
 * Declares an empty utility class that holds no members.
 */
package com.sollavo.v2.utils;

public class PermissionUtils {
}
