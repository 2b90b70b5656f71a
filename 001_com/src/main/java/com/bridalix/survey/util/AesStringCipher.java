package com.bridalix.survey.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class AesStringCipher
{    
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
            BASE64Encoder encoder = new BASE64Encoder();
            return encoder.encode(encrypted);
        } catch (Exception e) {
            throw new SurveyException(Utilities.getStackTraceAsString(e));
        }
    }
    
    public static String decrypt(String value) throws SurveyException
    {
        try {
            BASE64Decoder decoder = new BASE64Decoder();
            byte[] bytes = decoder.decodeBuffer(value);            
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
