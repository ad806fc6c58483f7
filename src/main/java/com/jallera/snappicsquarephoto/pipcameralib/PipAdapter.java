package com.jallera.snappicsquarephoto.pipcameralib;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PipAdapter extends RecyclerView.Adapter<PipAdapter.ViewHolder> {
    public interface PipSelectListener {
        void onPipSelected(int index, boolean isNewSelection);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final ArrayList<PipItem> items;
    private PipSelectListener listener;

    public PipAdapter(ArrayList<PipItem> items) {
        this.items = items;
    }

    public void setPipSelectListener(PipSelectListener listener) {
        this.listener = listener;
    }

    public void selectItem(int index, boolean notify) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
