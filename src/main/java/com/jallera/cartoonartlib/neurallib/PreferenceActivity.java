package com.jallera.cartoonartlib.neurallib;

import android.os.Bundle;

import com.kj.photo.editing.lab.p.R;

/**
 * The cartoon art settings: the addWatermark switch, read by NeuralActivity when it starts.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.neural_preferences);
    }
}
