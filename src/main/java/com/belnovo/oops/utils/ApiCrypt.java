package com.belnovo.oops.utils;

/**
 * Native library loads once, on first use of this class.
 */
public class ApiCrypt {

    // Native method which takes an encrypted string and returns the decrypted string
    public native static String decrypt(String str);

    static {
        // Load the native library with this name, we do not need to specify full file name
        System.loadLibrary("api_crypt");
    }

}
