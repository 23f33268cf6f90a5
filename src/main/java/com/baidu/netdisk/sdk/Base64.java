/*
 * Converts bytes to Base64 text without '=' padding, using the standard alphabet, and converts
 * such text back to bytes. encode reads the input three bytes at a time and adds a 2- or
 * 3-character tail for leftover bytes. decode pads the text to a multiple of four. decodeInto then
 * rebuilds each 24-bit group, and decodeChar maps one character to its 6-bit index. Decode
 * failures are logged and come back as a null result, not as an exception.
 */
package com.baidu.netdisk.sdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class Base64 {
    
    /**
     * Only element 0 is read, and every method rebuilds its char array from it on each call.
     */
    private static String[] ALPHABET = {          
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"          
    }; 
    
    private static final String TAG = "Base64";

    // 编码结果不带 '=' 填充
    static String encode(byte[] data) {
        int start = 0;
        int end = data.length;
        char[] alphabet = ALPHABET[0].toCharArray();
        
        StringBuffer sb = new StringBuffer(data.length * 3/2);
        
        int i = start;
        // n is the last index where a full 3-byte group still fits. For 5 bytes n is 2, so the
        // loop runs once at i=0 and stops at i=3. For an empty array n is -3, nothing is appended
        // and the result is empty.
        int n = end - 3;
        while( i <= n ) {
            // Packs three bytes, masked to unsigned, into 24 bits; the four appends below each
            // take 6 bits, highest first.
            int d = ((((int)data[i]) & 0x0ff) << 16) | ((((int)data[i+1]) & 0x0ff) << 8) | (((int)data[i+2]) & 0x0ff);
            sb.append(alphabet[(d>>18) & 0x3f]);
            sb.append(alphabet[(d>>12) & 0x3f]);
            sb.append(alphabet[(d>>6) & 0x3f]);
            sb.append(alphabet[d & 0x3f]);
            i += 3;
        }
        
        if ( i == start + data.length - 2 ) {
            // Two leftover bytes give three characters. For 0x4D 0x61, d is 0x4D6100, and the
            // indices 19, 22 and 4 give "TWE".
            int d = ((((int)data[i]) & 0x0ff) << 16) | ((((int)data[i+1]) & 255) << 8);
            sb.append(alphabet[(d >> 18) & 0x3f]);
            sb.append(alphabet[(d >> 12) & 0x3f]);
            sb.append(alphabet[(d >> 6) & 0x3f]);
        } else if ( i == start + data.length - 1 ) {
            // One leftover byte gives only two characters, so 4 input bytes encode to 6
            // characters.
            int d = ((((int)data[i]) & 0x0ff) << 16);  
            sb.append(alphabet[(d >> 18) & 0x3f]);
            sb.append(alphabet[(d >> 12) & 0x3f]);
        }
        return sb.toString();
    }
    
    /**
     * Uses the same grouping as encode, but indexes from 0, stops at end and returns a newly built
     * buffer.
     */
    private static StringBuffer encodeInto(byte[] data, int start, int end, StringBuffer out) {
        char[] alphabet = ALPHABET[0].toCharArray();
        StringBuffer sb = new StringBuffer(data.length * 3 / 2);
        
        int i = 0;
        int n = end - 3;
        while( i <= n ) {
            int d = ((((int)data[i]) & 0x0ff) << 16) | ((((int)data[i+1]) & 0x0ff) << 8) | (((int)data[i+2]) & 0x0ff);
            sb.append(alphabet[(d>>18) & 0x3f]);
            sb.append(alphabet[(d>>12) & 0x3f]);
            sb.append(alphabet[(d>>6) & 0x3f]);
            sb.append(alphabet[d & 0x3f]);
            i += 3;        
        }
        
        if ( i == end - 2 ) {
            int d = ((((int)data[i]) & 0x0ff) << 16) | ((((int)data[i+1]) & 255) << 8);
            sb.append(alphabet[(d >> 18) & 0x3f]);
            sb.append(alphabet[(d >> 12) & 0x3f]);
            sb.append(alphabet[(d >> 6) & 0x3f]);
        } else if ( i == end - 1 ) {
            int d = ((((int)data[i]) & 0x0ff) << 16);  
            sb.append(alphabet[(d >> 18) & 0x3f]);
            sb.append(alphabet[(d >> 12) & 0x3f]);
        }
        
        return sb;
    }
    
    /**
     * Returns null for null input and an empty array for empty text. It also returns null if
     * decodeInto throws, because bytes is assigned only after decoding finishes.
     */
    public static byte[] decode(String s) { 
        if (s == null) {
            return null;
        }
        
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeInto(s, bos);
            bytes = bos.toByteArray();
            bos.close();
        } catch (Exception e) {
            SdkLogger.error(TAG, "", e);
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                SdkLogger.error(TAG, "", e);
            }
        }
        
        return bytes;
    }
    
    private static void decodeInto(String s, ByteArrayOutputStream os) {
        if (TextUtils.isEmpty(s) || os == null) {
            return;
        }
        
        int pos = 0;
        int iLen;
        iLen = s.length();
        
        // 补齐 '=' 使长度为 4 的倍数
        int n = s.length() % 4;
        // A length of 3, as in "TWE", needs one '=', which gives "TWE=".
        if (n > 0) {
            n = 4 - n;
        }
        
        while (n > 0) {
            s = s + '=';
            n--;
        }
        
        while (true) {
            // Characters at or below space are skipped before each group; the bound is the length
            // before padding.
            while (pos < iLen&&s.charAt(pos) <= ' ') {
                pos++;
            }
            
            if (pos == iLen) {
                break;
            }
            
            // '=' decodes to 0, so padding adds only zero bits to the group.
            int tri = (decodeChar(s.charAt(pos), 0) << 18)
            + (decodeChar(s.charAt(pos + 1), 0) << 12)
            + (decodeChar(s.charAt(pos + 2), 0) << 6)
            + (decodeChar(s.charAt(pos + 3), 0));
            os.write((tri >> 16) & 255);
            // An '=' in the third slot means the group held one byte, and an '=' in the fourth
            // slot means two. Decoding stops there, so "TWE=" gives two bytes.
            if (s.charAt(pos + 2) == '=') {
                break;
            }
            
            os.write((tri >> 8) & 255);
            if (s.charAt(pos + 3) == '=') {
                break;
            }
            os.write(tri & 255);
            
            pos += 4;
        }
    }
    
    private static int decodeChar(char c, int i) {
        char[] alphabet = ALPHABET[0].toCharArray();
        if (c == '=') {
            return 0;
        }
        
        for (int j = 0; j < 64; j++) {
            if (alphabet[j] == c) {
                return j;
            }
        }
        
        // An unknown character aborts the whole decode; decode catches this and returns null.
        throw new RuntimeException("unexpected code: " + c);
    }
}
