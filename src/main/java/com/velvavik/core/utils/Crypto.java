/*
 * Computes SHA-256 as lowercase 64-digit hex, either over a string's UTF-8 bytes or over a file's
 * contents with an optional salt hashed after them. Both paths catch errors, print the stack trace
 * and return null instead of throwing.
 */
package com.velvavik.core.utils;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypto {

    /**
     * Returns null if hashing fails, for example when key is null.
     */
    public static String getSha256(String key) {
        return computeDigest(key, "SHA-256");
    }

    private static String computeDigest(String key, String algorithm)
    {
        String hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            //Digest the UTF-8 bytes of the input
            byte bytes[] = key.getBytes("UTF-8");
            bytes = md.digest(bytes);

            //Convert each byte to two hex digits
            StringBuilder sb = new StringBuilder();
            for(byte b: bytes)
            {
                // Adding 0x100 always yields three hex digits, and dropping the first keeps a
                // leading zero: byte 0x0A gives 266, "10a", then "0a"; byte -1 masks to 255, gives
                // 511, "1ff", then "ff".
                sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
            hash = sb.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hash;
    }

    public static String getSha256FromFile(String key) {
        // A null salt makes the result a digest of the file contents alone.
        return getSha256FromFile(key, null);
    }

    public static String getSha256FromFile(String key, String salt) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // No SHA-256 provider means null without opening the file.
        if (md == null) return null;

        String hash = "";

        try (FileInputStream fis = new FileInputStream(key)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            // read returns -1 at end of file, which ends the loop; each chunk updates the digest
            // with only the bytes actually read.
            while ((bytesRead = fis.read(buffer)) > 0) {
                md.update(buffer, 0, bytesRead);
            }

            byte[] saltBytes = null;
                if(salt != null) {
                    try {
                        saltBytes = salt.getBytes("UTF-8");
                    }
                    catch (UnsupportedEncodingException ue) {
                        ue.printStackTrace();
                    }
                }
            // digest(saltBytes) adds the salt after the file bytes before finishing. If the salt
            // cannot be encoded, saltBytes stays null and the unsalted digest is returned.
            byte[] hashBytes = saltBytes == null ? md.digest() : md.digest(saltBytes);

            // Signum 1 reads the digest as a positive number, so a high first byte does not
            // produce a minus sign.
            BigInteger bigInt = new BigInteger(1, hashBytes);

            // Convert to hexadecimal and pad with zeros to ensure it's 64 characters long for SHA-256
            hash = bigInt.toString(16);
            // BigInteger drops leading zeros: a digest beginning 0x00 0x0F prints 61 digits, so
            // three "0"s are prepended to reach 64.
            while (hash.length() < 64) {
                hash = "0" + hash;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A missing or unreadable file ends here and returns null rather than the empty
            // initial value.
            hash = null;
        }

        return hash;
    }

}
