/*
 * A text item: its message plus the placement matrix from BaseData.
 */
package com.jallera.snappicsquarephoto.canvastext;

public class TextData extends BaseData {
    public String message;

    public TextData(String message) {
        this.message = message;
    }

    public boolean isFixed() {
        return false;
    }
}
