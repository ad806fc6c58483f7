/*
 * Lists frames as image thumbnails, highlights one selected index, and reports taps to a
 * PipSelectListener. A tap goes through selectItem, which redraws every row and tells the listener
 * whether the index changed.
 */
package com.jallera.snappicsquarephoto.pipcameralib;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kj.photo.editing.lab.p.R;

import java.util.ArrayList;

/**
 * The horizontal frame list: a thumbnail per frame, the selected one highlighted.
 */
public class PipAdapter extends RecyclerView.Adapter<PipAdapter.ViewHolder> {
    /**
     * isNewSelection is false when the already selected index is picked again.
     */
    public interface PipSelectListener {
        void onPipSelected(int index, boolean isNewSelection);
    }

    /**
     * Holds no fields; its itemView is the ImageView built in onCreateViewHolder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final ArrayList<PipItem> items;
    private PipSelectListener listener;
    /**
     * -1 means nothing is selected, so no row is highlighted.
     */
    private int selected = -1;

    public PipAdapter(ArrayList<PipItem> items) {
        this.items = items;
    }

    public void setPipSelectListener(PipSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Highlights the item; the listener hears of it only when notify is true.
     */
    public void selectItem(int index, boolean notify) {
        // Compared before selected is overwritten. For example, with 3 selected, tapping 3 gives
        // isNew false and tapping 4 gives true.
        boolean isNew = index != selected;
        selected = index;
        // Rebinds every row, so the previous highlight is cleared along with drawing the new one.
        notifyDataSetChanged();
        if (notify && listener != null) {
            listener.onPipSelected(index, isNew);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is 64 dp wide and full height, with a tenth of that width as padding on every
        // side.
        int size = (int) (64 * parent.getResources().getDisplayMetrics().density);
        ImageView view = new ImageView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setPadding(size / 10, size / 10, size / 10, size / 10);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during an adapter update has NO_POSITION and is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    selectItem(position, true);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        PipItem item = items.get(position);
        // Position 0 always shows the "none" drawable, whatever its PipItem holds.
        if (position == 0) {
            view.setImageResource(R.drawable.pip_none);
        } else if (item.fromFile) {
            // Frames stored as files are decoded from their thumbnail path on every bind.
            view.setImageBitmap(BitmapFactory.decodeFile(item.getThumbPath(view.getContext())));
        } else {
            view.setImageResource(item.resId);
        }
        // Clearing the background on other rows keeps a recycled view from carrying the highlight.
        view.setBackgroundResource(position == selected ? R.color.grey_400 : android.R.color.transparent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
