/*
 * Caches one byte array per BytesName key, so large buffers are reused instead of reallocated.
 * askFor is synchronized, which lets several threads share the map.
 */
package com.sollavo.core.player.streamer;

import com.sollavo.core.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Manages the byte[] for the streamer.
 */
class StreamerBytesManager {

    enum BytesName {
    	 CIRCULAR_BYTE_BUFFER, 
    	 OUTPUT_250000, 
    	 OUTPUT_500000, 
    	 INPUT_100000,
    	 HLS_BYTE_BUFFER,
    } 

	private Map<BytesName, byte[]> bytes = new HashMap<BytesName, byte[]>();

	/**
	 * A cached array of the requested length is returned as is, still holding its previous
	 * contents. A different length drops the cached entry and recurses once to allocate afresh, so
	 * (X,100) followed by (X,200) yields a new 200-byte array. On OutOfMemoryError, null is
	 * returned and nothing is cached.
	 */
	synchronized byte[] askFor(BytesName key, int size) {
	    byte[] res = bytes.get(key);
        if (res == null) {
            try {
                Logger.logV("SBM: Allocating " + size + " bytes for " + key + ".");
                res = new byte[size];
                bytes.put(key, res);
            } catch (OutOfMemoryError e) {
                Logger.logE("ERROR: StreamerBytesManager -> OutOfMemoryError. Cannot allocate " + size + " bytes");
            }
        } else {
            if (res.length != size) {
                // Old bytes have incorrect size. Throwing them away for the sake of the GC
                Logger.logW("SBM: asked for " + key + " with different size: " + size
                    + ", currently: " + res.length + ". Reallocating.");
                bytes.remove(key);
                res = askFor(key, size);
            }
    	}
        return res;
	}

}
