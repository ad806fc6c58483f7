/*
 * Builds a cache key from a file's bytes: an MD5 digest as hex, or, if the file can't be read, the
 * hash code of its absolute path.
 */
package com.jallera.cartoonartlib.imageloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileKeyUtil {
    /**
     * A key made from the file's content: the same for one photo, different between photos.
     */
    public static String createKey(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            // Streams the file in 8 KB chunks, so a file of any size is hashed without being
            // loaded whole.
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            in.close();
            // Signum 1 keeps the number positive, and leading zero digits are dropped, so the key
            // can be shorter than 32 characters.
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (Exception e) {
            return String.valueOf(file.getAbsolutePath().hashCode());
        }
    }
}
