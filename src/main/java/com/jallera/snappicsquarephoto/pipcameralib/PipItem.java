package com.jallera.snappicsquarephoto.pipcameralib;

import android.content.Context;

import com.jallera.snappicsquarephoto.pipserver.OnlinePipView;

import org.json.JSONObject;

import java.io.File;
import java.util.Scanner;

/**
 * A frame: its picture and its mask, with the mask's place inside the picture. A downloaded frame
 * lives in its own folder, described by a conf.json there:
 * {"offsetX": 60, "offsetY": 60, "frame": "frame.png", "mask": "mask.png", "thumb": "thumb.png"}
 */
public class PipItem {
    public int resId;
    public int maskResId;
    public int offsetX;
    public int offsetY;
    public boolean fromFile;
    public String folderName;
    String frameFile;
    String maskFile;
    String thumbFile;

    public PipItem(int resId, int maskResId, int offsetX, int offsetY) {
        this.resId = resId;
        this.maskResId = maskResId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Reads a frame folder's conf.json; null when it cannot be read or parsed.
     */
    public static PipItem load(String confPath, boolean fromFile) {
        File conf = new File(confPath);
        try {
            Scanner scanner = new Scanner(conf, "UTF-8");
            JSONObject json;
            try {
                json = new JSONObject(scanner.useDelimiter("\\A").next());
            } finally {
                scanner.close();
            }
            PipItem item = new PipItem(0, 0, json.getInt("offsetX"), json.getInt("offsetY"));
            item.fromFile = fromFile;
            item.folderName = conf.getParentFile().getName();
            item.frameFile = json.getString("frame");
            item.maskFile = json.getString("mask");
            item.thumbFile = json.getString("thumb");
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    public String getFilePath(Context context) {
        return new File(OnlinePipView.getPipDirectory(context, folderName), frameFile).getAbsolutePath();
    }

    public String getMaskPath(Context context) {
        return new File(OnlinePipView.getPipDirectory(context, folderName), maskFile).getAbsolutePath();
    }

    public String getThumbPath(Context context) {
        return new File(OnlinePipView.getPipDirectory(context, folderName), thumbFile).getAbsolutePath();
    }
}
