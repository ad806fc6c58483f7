package com.jallera.cartoonartlib.neurallib;

public class PreferenceActivity extends android.preference.PreferenceActivity {
}
