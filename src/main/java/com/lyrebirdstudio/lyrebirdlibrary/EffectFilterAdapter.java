package com.lyrebirdstudio.lyrebirdlibrary;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class EffectFilterAdapter extends RecyclerView.Adapter<EffectFilterAdapter.ViewHolder> {
    public interface OnEffectAppliedListener {
        void onEffectApplied(int effectId);
    }

    public interface OnEffectIntensityListener {
        void onEffectIntensityChanged(int intensity);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final String[] effects;

    public EffectFilterAdapter(String[] effects, OnEffectAppliedListener listener, int colorRes, int selectedColorRes, int intensity, boolean flag) {
        this.effects = effects;
    }

    public void setOnEffectIntensityListener(OnEffectIntensityListener listener) {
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
        return effects.length;
    }
}
