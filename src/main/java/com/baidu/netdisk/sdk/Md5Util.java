/*
 * Computes the MD5 digest of a byte array and renders it as a lowercase hex string; on any failure
 * it logs verbosely and returns null, so callers must handle null.
 */
package com.baidu.netdisk.sdk;

import java.security.MessageDigest;

final class Md5Util
{
    private static final String ALGORITHM = "MD5";

    static final String md5Hex(byte[] bytes)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
            digest.update(bytes);
            byte[] md = digest.digest();
            return toHex(md);
        }
        catch (Exception e)
        {
            SdkLogger.verbose(ALGORITHM, "", e);
        }
        return null;
    }

    private static String toHex(byte[] bytes)
    {
        if (bytes == null) {
            return "";
        }
        StringBuilder ret = new StringBuilder();
        for (byte temp : bytes)
        {
            // Masking with 0xFF turns a negative byte such as -1 into 255 ("ff") instead of the
            // sign-extended "ffffffff".
            String s = Integer.toHexString(temp & 0xFF);
            // Pads one-digit values so each byte takes two characters, e.g. 0x0A gives "a", padded
            // to "0a"; a 16-byte digest yields 32 characters.
            if (s.length() == 1) {
                ret.append("0");
            }
            ret.append(s);
        }
        return ret.toString();
    }
}
