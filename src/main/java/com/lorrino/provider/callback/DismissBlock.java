/*
 * Single-method callback with no arguments and no result, so a lambda can implement it.
 */
package com.lorrino.provider.callback;

public interface DismissBlock {

	void perform();

}
