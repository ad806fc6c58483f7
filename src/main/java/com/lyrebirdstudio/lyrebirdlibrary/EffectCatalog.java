package com.lyrebirdstudio.lyrebirdlibrary;

/**
 * Effect names by id: 0-33 colour effects, 34 and up HDR and light effects.
 */
public class EffectCatalog {
    public static final String[] effects = new String[]{
            "None", "Mono", "Sepia", "Vivid", "Faded", "Bright", "Dark", "Contrast", "Soft", "Warm", "Cool",
            "Rose", "Lime", "Gold", "Ocean", "Noir", "Silver", "Cyanotype", "Purple", "Matte", "Punch",
            "Autumn", "Mint", "Dusk", "Sunny", "Frost", "Retro", "Pastel", "Deep", "Candy", "Olive",
            "Ember", "Steel", "Invert",
            "HDR", "HDR Strong", "Warm Light", "Cool Light", "Glow",
    };
}
