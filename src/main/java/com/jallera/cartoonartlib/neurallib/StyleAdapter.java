package com.jallera.cartoonartlib.neurallib;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class StyleAdapter extends RecyclerView.Adapter<StyleAdapter.ViewHolder> {
    public interface OnStyleSelectedListener {
        void onStyleSelected(int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final NeuralActivity.FilterStyle[] styles;

    public StyleAdapter(NeuralActivity.FilterStyle[] styles, OnStyleSelectedListener listener, int selected, int selectedColor) {
        this.styles = styles;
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
        return styles.length;
    }
}
