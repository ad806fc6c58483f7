/*
 * Container children implementing this are the ones save collects.
 */
package com.jallera.snappicsquarephoto.canvastext;

public interface TextDataProvider {
    TextData getTextData();
}
