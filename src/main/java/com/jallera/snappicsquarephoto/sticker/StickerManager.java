/*
 * Shows the sticker grid as a tagged fragment and, when a sticker is picked, adds a StickerView
 * centred in the given container. open adds the fragment only when none with GRID_TAG exists;
 * restore hands the container to a grid the fragment manager recreated, since that field is not
 * saved; handleBack removes the grid. activity is remembered by open or restore, and findGrid
 * returns null until one of them has run.
 */
package com.jallera.snappicsquarephoto.sticker;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.kj.photo.editing.lab.p.R;

/**
 * Opens the sticker grid (a fragment in the grid container); a tap on a sticker adds it to the
 * centre of the sticker container and closes the grid.
 */
public class StickerManager {
    private static final String GRID_TAG = "pip_sticker_grid";
    /**
     * The grid's column count is set from this length, so all stickers sit in one row.
     */
    static final int[] STICKERS = {R.drawable.sticker_1, R.drawable.sticker_2, R.drawable.sticker_3, R.drawable.sticker_4};

    private FragmentActivity activity;

    public void open(FragmentActivity activity, FrameLayout container, int gridContainerId) {
        this.activity = activity;
        // Prevents a second grid when open is called while one is already showing.
        if (findGrid() == null) {
            GridFragment grid = new GridFragment();
            grid.container = container;
            // commitNow makes the fragment findable by tag as soon as this call returns.
            activity.getSupportFragmentManager().beginTransaction().add(gridContainerId, grid, GRID_TAG).commitNow();
        }
    }

    /**
     * A grid left open is restored by the fragment manager; it gets the new container here.
     */
    public void restore(FragmentActivity activity, FrameLayout container) {
        this.activity = activity;
        GridFragment grid = findGrid();
        if (grid != null) {
            grid.container = container;
        }
    }

    public boolean handleBack() {
        GridFragment grid = findGrid();
        if (grid == null) {
            return false;
        }
        // Removal is committed now so findGrid returns null afterwards; true tells the caller the
        // back press was consumed.
        activity.getSupportFragmentManager().beginTransaction().remove(grid).commitNow();
        return true;
    }

    private GridFragment findGrid() {
        // A null activity means neither open nor restore has run yet.
        return activity == null ? null : (GridFragment) activity.getSupportFragmentManager().findFragmentByTag(GRID_TAG);
    }

    public static class GridFragment extends Fragment {
        /**
         * Not part of the fragment's saved state; after recreation it stays null until restore
         * sets it.
         */
        FrameLayout container;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            GridLayout grid = new GridLayout(getActivity());
            grid.setColumnCount(STICKERS.length);
            grid.setBackgroundColor(0xCC000000);
            // Clickable so taps on empty parts of the grid do not reach views below it.
            grid.setClickable(true);
            for (final int resId : STICKERS) {
                ImageView item = new ImageView(getActivity());
                item.setImageResource(resId);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no container, for example a recreated grid that was never restored,
                        // a tap only closes the grid.
                        if (container != null) {
                            StickerView sticker = new StickerView(getActivity(), BitmapFactory.decodeResource(getResources(), resId));
                            // Moves the matrix origin to the container's centre, e.g. 540, 540 for
                            // a 1080 by 1080 container; the view's negative offsets then centre
                            // the bitmap on that point.
                            sticker.getStickerData().getMatrix().setTranslate(container.getWidth() / 2f, container.getHeight() / 2f);
                            container.addView(sticker);
                        }
                        // The grid closes after every tap, whether or not a sticker was added.
                        getFragmentManager().beginTransaction().remove(GridFragment.this).commitNow();
                    }
                });
                grid.addView(item);
            }
            return grid;
        }
    }
}
