/*
 * Declares static native entry points into the nobexjni library, plus two Java helpers. jniInit
 * loads the library and then calls init. decode2 zero-pads the input before calling decode.
 */
package com.bralevio.rc.lib;

import java.util.Arrays;

public class Native
{
    public static native int init();
    public static native int begin_wma(byte[] in, int in_len);
    public static native int decode_wma(byte[] in, int m_in, byte[] out_lr, int m_out);
    public static native int decode_wma_more(byte[] in, int m_in, byte[] out_lr, int m_out);
    public static native int input_length_used();
    public static native int find_and_begin(int fmt);
    public static native int decode(byte[] in, int m_in, byte[] out_lr, int m_out);
    public static native int free();
    public static native int enquire(int[] arr);

    // zeroes the unused tail of the input buffer before decoding
    public static int decode2(byte[] in, int m_in, byte[] out_lr, int m_out)
    {
        // Clears bytes m_in through the end of the array. Throws if m_in is negative or above
        // in.length. Example: length 8 and m_in 5 clears bytes 5 to 7.
        Arrays.fill(in, m_in, in.length, (byte) 0);
        return decode(in, m_in, out_lr, m_out);
    }

    public static void jniInit()
    {
        // Must run before init or any other native call, or they fail with UnsatisfiedLinkError.
        System.loadLibrary("nobexjni");
        Native.init();
    }
}
