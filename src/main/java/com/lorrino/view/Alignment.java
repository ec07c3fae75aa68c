/*
 * Maps the strings left, center and right; lookup is case-sensitive, so "Left" and null both
 * return null.
 */
package com.lorrino.view;

public enum Alignment {

	LEFT("left"), CENTER("center"), RIGHT("right");

	private String value;

	Alignment(String value) {
		this.value = value;
	}

	public static Alignment getAlignmentByString(String value) {
		for (Alignment alignment : values()) {
			if (alignment.value.equals(value)) {
				return alignment;
			}
		}

		return null;
	}
}
