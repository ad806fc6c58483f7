package com.jallera.snappicsquarephoto.imagesavelib;

import android.support.v7.app.AppCompatActivity;

public class SaveImageActivity extends AppCompatActivity {
}
