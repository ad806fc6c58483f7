/*
 * Binds a fixed array of FilterStyle to list rows and tracks one selected index. A tap updates the
 * selection and redraws only the old and new rows. It then reports the tapped position to the
 * listener, which the caller uses as an index into the same array.
 */
package com.jallera.cartoonartlib.neurallib;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kj.photo.editing.lab.p.R;

/**
 * The horizontal style list: thumbnail and label of each style, premium ones marked, the selected one
 * drawn on selectedColor and the others on normalColor.
 */
public class StyleAdapter extends RecyclerView.Adapter<StyleAdapter.ViewHolder> {
    /**
     * Receives the tapped row's position, which is an index into styles.
     */
    public interface OnStyleSelectedListener {
        void onStyleSelected(int index);
    }

    /**
     * Not static, so it can read and write the adapter's selectedIndex and listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumb;
        TextView label;
        View premium;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.neural_style_thumb);
            label = itemView.findViewById(R.id.neural_style_label);
            premium = itemView.findViewById(R.id.neural_style_premium);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while the adapter is updating, and such a tap is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // Redraws the old row so only one row keeps selectedColor. For example, with 2
            // selected and row 5 tapped, rows 2 and 5 are rebound. Tapping the selected row
            // rebinds it and notifies the listener again.
            if (selectedIndex >= 0) notifyItemChanged(selectedIndex);
            selectedIndex = position;
            notifyItemChanged(position);
            listener.onStyleSelected(position);
        }
    }

    private final NeuralActivity.FilterStyle[] styles;
    private final OnStyleSelectedListener listener;
    private final int normalColor;
    private final int selectedColor;
    /**
     * -1 means no row is selected yet, so every row draws on normalColor.
     */
    private int selectedIndex = -1;

    public StyleAdapter(NeuralActivity.FilterStyle[] styles, OnStyleSelectedListener listener, int normalColor, int selectedColor) {
        this.styles = styles;
        this.listener = listener;
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.neural_style_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NeuralActivity.FilterStyle style = styles[position];
        holder.thumb.setImageResource(style.getThumbRes());
        holder.label.setText(style.getLabel());
        holder.premium.setVisibility(style.isPremium() ? View.VISIBLE : View.GONE);
        // Setting both colours on every bind matters because recycled rows may still carry the
        // highlight from an earlier position.
        holder.itemView.setBackgroundColor(position == selectedIndex ? selectedColor : normalColor);
    }

    @Override
    public int getItemCount() {
        return styles.length;
    }
}
