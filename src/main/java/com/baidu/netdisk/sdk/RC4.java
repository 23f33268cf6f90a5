/*
 * Applies the RC4 stream cipher. Each method builds a 256-entry permutation from a key and then
 * XORs every input byte with the generated keystream. cryptString and crypt get their key from the
 * native BDRC4_V1_1 library on first use and cache it in a static field shared by all instances;
 * the two static variants take the key as an argument instead. Every call starts from a fresh
 * permutation, so the same call both encrypts and decrypts. DataCreator and SDKService rely on
 * this from opposite ends.
 */
package com.baidu.netdisk.sdk;

import android.text.TextUtils;

import java.nio.charset.Charset;

class RC4 {
    /**
     * Filled lazily by getKey; because it is static, one native call serves every instance.
     */
    private static String rc4Key = "";
    
    static {
        // Runs when the class is first loaded; if the library can't be loaded, RC4 fails to
        // initialize before any method runs.
        System.loadLibrary("BDRC4_V1_1");
    }
    
    // 密钥由本地库提供
    private native String convertToRC4Key();

    /**
     * Calls into native code only while the cached key is empty; later calls return the cached
     * value.
     */
    private String getKey() {
        if (TextUtils.isEmpty(rc4Key)) {
            rc4Key = convertToRC4Key();
        }
        return rc4Key;
    }
    
    /**
     * Encrypts the UTF-8 bytes of a string; the output has exactly as many bytes as that encoding.
     */
    final byte[] cryptString(String data) {
        String key = getKey();
        
        int[] iS = new int[256];
        byte[] iK = new byte[256];
        
        
        for (int i = 0; i < 256; i++) {
            iS[i] = i;
        }
                
        for (int i = 0; i < 256; i++) {
            // Repeats the key cyclically over 256 slots, so with a 5-character key, slot 7 takes
            // character 2. Each char is cut down to its low byte.
            iK[i] = (byte) key.charAt(i % key.length());
        }
        
        int j = 0;
        // Key scheduling swaps entries through the identity permutation, driven by the key bytes,
        // so the resulting permutation depends only on the key.
        for (int i = 0; i < 256; i++) {
            j = (j + iS[i] + iK[i]) % 256;
            int temp = iS[i];
            iS[i] = iS[j];
            iS[j] = temp;
        }
        
        int i = 0;
        j = 0;
        byte[] iInputChar = data.getBytes(Charset.forName("UTF-8"));    
        byte[] iOutputChar = new byte[iInputChar.length];
        
        // Keystream generation: i steps by one, j moves through the permutation, the two entries
        // are swapped, and the entry at their summed index is the keystream byte.
        for (int x = 0; x < iInputChar.length; x++) {
            i = (i + 1) % 256;
            j = (j + iS[i]) % 256;
            int temp = iS[i];
            iS[i] = iS[j];
            iS[j] = temp; 
            int t = (iS[i] + (iS[j] % 256)) % 256;
            int iY = iS[t];
            // iY is in 0..255, so the cast to char keeps its value for the XOR.
            char iCY = (char)iY;
            iOutputChar[x] = (byte)(iInputChar[x] ^ iCY);
        } 
        
        return iOutputChar;
    }
    
    /**
     * Same algorithm as cryptString, with the key passed in instead of read from native code.
     */
    private static byte[] cryptStringWithKey(String data, String key) {
        int[] iS = new int[256];
        byte[] iK = new byte[256];
        
        
        for (int i = 0; i < 256; i++) {
            iS[i] = i;
        }
                
        for (int i = 0; i < 256; i++) {
            iK[i] = (byte) key.charAt(i % key.length());
        }
        
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + iS[i] + iK[i]) % 256;
            int temp = iS[i];
            iS[i] = iS[j];
            iS[j] = temp;
        }
        
        int i = 0;
        j = 0;
        byte[] iInputChar = data.getBytes(Charset.forName("UTF-8"));    
        byte[] iOutputChar = new byte[iInputChar.length];
        
        for (int x = 0; x < iInputChar.length; x++) {
            i = (i + 1) % 256;
            j = (j + iS[i]) % 256;
            int temp = iS[i];
            iS[i] = iS[j];
            iS[j] = temp; 
            int t = (iS[i] + (iS[j] % 256)) % 256;
            int iY = iS[t];
            char iCY = (char)iY;
            iOutputChar[x] = (byte)(iInputChar[x] ^ iCY);
        } 
        
        return iOutputChar;
    }
    
    /**
     * Byte-array form of cryptString; it reads the input array and writes the result into a new
     * array.
     */
    public final byte[] crypt(byte[] data) {
        String key = getKey();
        
        int[] iS = new int[256];
        byte[] iK = new byte[256];
        
        
        for (int i = 0; i < 256; i++) {
            iS[i] = i;
        }
                
        for (int i = 0; i < 256; i++) {
            iK[i] = (byte) key.charAt(i % key.length());
        }
        
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + iS[i] + iK[i]) % 256;
            int temp = iS[i];
            iS[i] = iS[j];
            iS[j] = temp;
        }
        
        int i = 0;
        j = 0;
        byte[] iInputChar = data;    
        byte[] iOutputChar = new byte[iInputChar.length];
        
        for (int x = 0; x < iInputChar.length; x++) {
            i = (i + 1) % 256;
            j = (j + iS[i]) % 256;
            int temp = iS[i];
            iS[i] = iS[j];
            iS[j] = temp; 
            int t = (iS[i] + (iS[j] % 256)) % 256;
            int iY = iS[t];
            char iCY = (char)iY;
            iOutputChar[x] = (byte)(iInputChar[x] ^ iCY);
        } 
        
        return iOutputChar;
    }
    
    /**
     * Byte-array form that takes the key from the caller.
     */
    private static byte[] cryptBytesWithKey(byte[] data, String key) {
        int[] iS = new int[256];
        byte[] iK = new byte[256];
        
        
        for (int i = 0; i < 256; i++) {
            iS[i] = i;
        }
                
        for (int i = 0; i < 256; i++) {
            iK[i] = (byte) key.charAt(i % key.length());
        }
        
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + iS[i] + iK[i]) % 256;
            int temp = iS[i];
            iS[i] = iS[j];
            iS[j] = temp;
        }
        
        int i = 0;
        j = 0;
        byte[] iInputChar = data;    
        byte[] iOutputChar = new byte[iInputChar.length];
        
        for (int x = 0; x < iInputChar.length; x++) {
            i = (i + 1) % 256;
            j = (j + iS[i]) % 256;
            int temp = iS[i];
            iS[i] = iS[j];
            iS[j] = temp; 
            int t = (iS[i] + (iS[j] % 256)) % 256;
            int iY = iS[t];
            char iCY = (char)iY;
            iOutputChar[x] = (byte)(iInputChar[x] ^ iCY);
        } 
        
        return iOutputChar;
    }
}
