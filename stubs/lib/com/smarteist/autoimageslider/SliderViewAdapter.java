// Stand-in for autoimageslider's com.smarteist.autoimageslider.SliderViewAdapter (not served): makes and binds the
// slides that the stand-in SliderView shows.
package com.smarteist.autoimageslider;

import android.view.View;
import android.view.ViewGroup;

/**
 * This stub has no notifyDataSetChanged, which the library's adapter has, so a change in the
 * slides shows only when the view binds again.
 */
public abstract class SliderViewAdapter<VH extends SliderViewAdapter.ViewHolder> {
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH viewHolder, int position);

    public abstract int getCount();
}
