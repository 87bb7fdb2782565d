/*
 * Encrypts a byte array with DES under a key supplied by the caller, and builds a pair of sign
 * values from the current time taken from DateFormats. The two methods share no state.
 */
package com.lenovo.lps.reaper.sdk.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesCrypto {

    /**
     * Data encryption.
     *
     * @param data
     * @param key
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] encryptDes(
            byte[] data, byte[] key) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom random = new SecureRandom();

        // DESKeySpec uses the first 8 bytes of key and throws InvalidKeyException when fewer than
        // 8 are given.
        DESKeySpec desKey = new DESKeySpec(key);
		SecretKey securekey = SecretKeyFactory.getInstance("DES").generateSecret(desKey);
                
        // The transformation names only the algorithm, so the provider's default mode and padding
        // apply.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, securekey, random);

        return cipher.doFinal(data);
    }

    public static String[] createSignKeys() {
        String[] keys = new String[2];

        String timeString = DateFormats.getTimeString();
        // keys[0] is the fixed prefix followed by the time string and keys[1] is the time string
        // alone. At 14:05:09, for example, they end in "140509" and equal "140509".
        String signKey = "SIGN_KEY_PLACEHOLDER" + timeString;

        keys[0] = signKey;
        keys[1] = timeString;

        return keys;
    }
}
