package com.jallera.cartoonartlib.imageloader;

import java.io.File;

public class FileKeyUtil {
    public static String createKey(File file) {
        return String.valueOf(file.getAbsolutePath().hashCode());
    }
}
