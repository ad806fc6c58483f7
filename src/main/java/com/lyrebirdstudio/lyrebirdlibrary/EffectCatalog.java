package com.lyrebirdstudio.lyrebirdlibrary;

public class EffectCatalog {
    public static final String[] effects = new String[]{"None"};
}
