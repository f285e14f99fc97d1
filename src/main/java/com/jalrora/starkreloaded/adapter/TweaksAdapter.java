/*
 * Shows a list of tweak names in a RecyclerView, with one row marked as selected by a check icon
 * and a distinct background. Tapping a row posts a TweakSelectedEvent, carrying that row's item
 * and position, on the default EventBus. The adapter itself never changes which row is
 * highlighted.
 */
package com.jalrora.starkreloaded.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrora.starkreloaded.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TweaksAdapter extends RecyclerView.Adapter<TweaksAdapter.ViewHolder> {

    private final List<TweakItem> tweakItems;
    private final Context mContext;
    /**
     * This field is final, so moving the highlight to another row needs a new adapter built with
     * the new position.
     */
    private final int selectedPosition;

    public TweaksAdapter(Context context, List<TweakItem> configItems, int position){
        this.mContext = context;
        this.tweakItems = configItems;
        this.selectedPosition = position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tweak_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return tweakItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final TweakItem tweakItem = tweakItems.get(position);

        holder.tweak_name.setText(tweakItem.tweak_name);

        // Both branches set the icon and background because recycled holders keep the look of the
        // row they last showed.
        if(position == selectedPosition) {
            holder.selected_icon.setImageResource(R.drawable.ic_check_server);
            holder.parent_view.setBackgroundResource(R.color.tweak_selected_background);
        } else {
            holder.selected_icon.setImageResource(R.drawable.ic_uncheck_server);
            holder.parent_view.setBackgroundResource(R.color.tweak_background);
        }

        holder.parent_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position and item are captured when the row is bound, so the event reports the
                // values from the last bind of this holder.
                EventBus.getDefault().post(new TweakSelectedEvent(tweakItem, position));
            }
        });

    }

    /**
     * tweak_config isn't read by the adapter. It reaches subscribers inside the posted event.
     */
    public static class TweakItem {
        public String tweak_name;
        public String tweak_config;
    }

    public static class TweakSelectedEvent {
        final public TweakItem tweakItem;
        final public int position;

        public TweakSelectedEvent(TweakItem tweakItem, int selectedPosition) {
            this.tweakItem = tweakItem;
            this.position = selectedPosition;
        }
    }

    /**
     * Looks up the three row views once per inflated layout, so rebinding a recycled row repeats
     * no view search.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout parent_view;
        TextView tweak_name;
        ImageView selected_icon;

        ViewHolder(View view) {
            super(view);
            parent_view = view.findViewById(R.id.parent_view);
            tweak_name = view.findViewById(R.id.tweak_name);
            selected_icon = view.findViewById(R.id.selected_icon);
        }
    }
}
