/*
 * Lists effect names as centred white text rows, giving the selected row the selectedColorRes
 * background and every other row colorRes. A tap moves the selection, rebinds all rows, reports
 * the position to the listener as the effect id and then, if an intensity listener is set, reports
 * the fixed intensity passed to the constructor.
 */
package com.lyrebirdstudio.lyrebirdlibrary;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The effect list: a name per effect; a tap applies it and highlights it.
 */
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
    private final OnEffectAppliedListener listener;
    private OnEffectIntensityListener intensityListener;
    private final int colorRes;
    private final int selectedColorRes;
    private final int intensity;
    /**
     * Starts on the first row, before any tap.
     */
    private int selected = 0;

    /**
     * listener must not be null, because every tap calls it without a check.
     */
    public EffectFilterAdapter(String[] effects, OnEffectAppliedListener listener, int colorRes, int selectedColorRes, int intensity, boolean flag) {
        this.effects = effects;
        this.listener = listener;
        this.colorRes = colorRes;
        this.selectedColorRes = selectedColorRes;
        this.intensity = intensity;
    }

    public void setOnEffectIntensityListener(OnEffectIntensityListener listener) {
        intensityListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 8 dp turned into pixels, e.g. 24 px at density 3.
        int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
        TextView view = new TextView(parent.getContext());
        // Width fits the text; height fills the list.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, 0, padding, 0);
        view.setTextColor(0xffffffff);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it stays correct after rows move;
                // NO_POSITION comes while the adapter is being changed, and such a tap is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                selected = position;
                // A full rebind also clears the highlight from the previously selected row.
                notifyDataSetChanged();
                listener.onEffectApplied(position);
                if (intensityListener != null) {
                    // Always the constructor's intensity, whichever effect was tapped.
                    intensityListener.onEffectIntensityChanged(intensity);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        view.setText(effects[position]);
        // The colour values are used as background resources, not as raw colours.
        view.setBackgroundResource(position == selected ? selectedColorRes : colorRes);
    }

    @Override
    public int getItemCount() {
        return effects.length;
    }
}
