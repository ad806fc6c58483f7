package com.jallera.snappicsquarephoto.pipcameralib;

import android.content.Context;

import com.jallera.snappicsquarephoto.pipserver.OnlinePipView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A frame: its picture and its mask, with the mask's place inside the picture.
 */
public class PipItem {
    public int resId;
    public int maskResId;
    public int offsetX;
    public int offsetY;
    public boolean fromFile;
    public String folderName;
    private String frameFile;
    private String maskFile;

    public PipItem(int resId, int maskResId, int offsetX, int offsetY) {
        this.resId = resId;
        this.maskResId = maskResId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** Reads a downloaded frame's conf.json; null when it cannot be read. */
    public static PipItem load(String confPath, boolean fromFile) {
        File conf = new File(confPath);
        byte[] data = new byte[(int) conf.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(conf))) {
            in.readFully(data);
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            PipItem item = new PipItem(0, 0, json.getInt("offsetX"), json.getInt("offsetY"));
            item.fromFile = fromFile;
            item.folderName = conf.getParentFile().getName();
            item.frameFile = json.getString("frame");
            item.maskFile = json.getString("mask");
            return item;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public String getFilePath(Context context) {
        return new File(OnlinePipView.getPipDirectory(context, folderName), frameFile).getPath();
    }

    public String getMaskPath(Context context) {
        return new File(OnlinePipView.getPipDirectory(context, folderName), maskFile).getPath();
    }
}
