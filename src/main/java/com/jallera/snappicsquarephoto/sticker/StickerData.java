/*
 * Position fields for a sticker, kept with the shared BaseData state.
 */
package com.jallera.snappicsquarephoto.sticker;

import com.jallera.snappicsquarephoto.canvastext.BaseData;

public class StickerData extends BaseData {
    public float xPos;
    public float yPos;
}
