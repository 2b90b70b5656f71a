/*
 * Encrypts a string into Base64 text and decrypts it back, using one static key shared by both
 * directions. The algorithm and charset names come from string-table entries, and encrypt and
 * decrypt use the same entries so that a round trip returns the original text. Each call builds
 * its own key spec and Cipher, so calls share no cipher state. Any failure, such as bad Base64, a
 * wrong key length or a null input, is rethrown as a SurveyException holding the stack trace text.
 */
package com.bridalix.survey.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

public class AesStringCipher
{    
    /**
     * Both methods use this one array, so a value encrypted here decrypts only with the same
     * bytes; its length must suit the algorithm or Cipher.init fails.
     */
    private static byte[] AES_KEY = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    public static String encrypt(String value) throws SurveyException
    {
        try {
            SecretKeySpec key = new SecretKeySpec(AES_KEY, Strings.StringTable.lookup(80641));
            Cipher cipher = Cipher.getInstance(Strings.StringTable.lookup(80641));
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(value.getBytes(Strings.StringTable.lookup(80645)));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            throw new SurveyException(Utilities.getStackTraceAsString(e));
        }
    }
    
    public static String decrypt(String value) throws SurveyException
    {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped input still decodes.
            byte[] bytes = Base64.getMimeDecoder().decode(value);
            SecretKeySpec key = new SecretKeySpec(AES_KEY, Strings.StringTable.lookup(80641));
            Cipher cipher = Cipher.getInstance(Strings.StringTable.lookup(80641));
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypted = cipher.doFinal(bytes);
            return new String(decrypted, Strings.StringTable.lookup(80645));            
        } catch (Exception e) {
            throw new SurveyException(Utilities.getStackTraceAsString(e));
        }
    }    
}
