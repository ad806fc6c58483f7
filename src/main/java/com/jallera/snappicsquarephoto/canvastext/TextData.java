package com.jallera.snappicsquarephoto.canvastext;

public class TextData extends BaseData {
    public boolean isFixed() {
        return false;
    }
}
