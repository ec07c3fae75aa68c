/*
 * Defines stream types with numeric and text codes, and parses either form back into a type.
 */
package com.sollavo.core.player.streamer;

import android.text.TextUtils;

/**
 * 
 * The streaming constants.
 *
 */
public class StreamingConsts {

	public static enum StreamType {
		MP3(0, "MP3"),
		AAC(1, "AAC"),
		WMA(2, "WMA"),
		HLS(3, "HLS"),
		UNKNOWN(4, "UNKNOWN");

		public int value;
		public String stringValue;

		StreamType(int aValue, String sValue) {
			this.value = aValue;
			this.stringValue = sValue;
		}

		/**
		 * Indexes values() directly, which matches value because the codes 0 to 4 follow
		 * declaration order. Any other number throws ArrayIndexOutOfBoundsException.
		 */
		public static StreamType parse(int aValue) {
			return StreamType.values()[aValue];
		};

		/**
		 * Tries an exact case-insensitive name match first, then case-sensitive substrings.
		 * "audio/mpeg" gives MP3 and "audio/aacp" gives AAC, but "audio/AAC" gives UNKNOWN, as do
		 * null and empty input.
		 */
		public static StreamType parse(String sValue) {
			if (!TextUtils.isEmpty(sValue)) {
				for (StreamType aStreamType : StreamType.values()) {
					if (aStreamType.stringValue.equalsIgnoreCase(sValue)) {
						return aStreamType;
					}
				}

				if (sValue.contains("mpeg")) {
					return StreamType.MP3;
				}
				
				if (sValue.contains("aac")) {
					return StreamType.AAC;
				}
			}

			return StreamType.UNKNOWN;
		};
	}

}
