/*
 * Holds an item's placement matrix. setMatrix copies the values in, and getMatrix returns the live
 * matrix that callers change.
 */
package com.jallera.snappicsquarephoto.canvastext;

import android.graphics.Matrix;

public class BaseData {
    private final Matrix matrix = new Matrix();

    public void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
    }

    public Matrix getMatrix() {
        return matrix;
    }
}
