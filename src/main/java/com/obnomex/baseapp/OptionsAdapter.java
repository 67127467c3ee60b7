/*
 * Builds a filter list for either the archive or the bookmarks. The list has one "show all" button
 * row followed by one checkbox row per publication group key. Each checkbox is backed by a boolean
 * in the SharedPreferences file named by prefsName. loadOptions sets that name and builds the
 * items, and each KioskItem's index doubles as its view type: 0 for the button and 1 for a
 * checkbox. Toggling a checkbox or pressing the button persists through KioskItem.persistEnabled,
 * then posts ARCHIVE_FILTER_CHANGED or BOOKMARKS_FILTER_CHANGED depending on prefsName.
 */
package com.obnomex.baseapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.kiosk.KioskItem;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;
import java.util.List;

public class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<KioskItem> items;
    private LayoutInflater inflater;
    /**
     * The name also decides which change event gets posted. Any other name still persists values
     * but posts no event.
     */
    private String prefsName;

    public static class CheckBoxOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private CheckBox checkBox;
        private KioskItem item;
        private String prefsName;

        public CheckBoxOptionHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            checkBox = itemView.findViewById(R.id.option_checkbox);
        }

        public void bind(KioskItem item, String prefsName){
            this.prefsName = prefsName;
            this.item = item;

            checkBox.setText(item.getPublication().getGroupName());
            checkBox.setChecked(item.isEnabled());
        }

        @Override
        public void onClick(View v) {
            // The new state is the inverse of the item's stored state. The checkbox then reads
            // item.isEnabled() again, so it shows the item's state after persisting rather than
            // its own toggled state.
            boolean enabled = item.isEnabled();

            item.persistEnabled(!enabled, prefsName);

            checkBox.setChecked(item.isEnabled());

            if (prefsName.equals("PREFS_ARCHIVE_FILTER")) {
                EventPoster.post("ARCHIVE_FILTER_CHANGED", null);
            }
            else if (prefsName.equals("PREFS_BOOKMARKS_FILTER")){
                EventPoster.post("BOOKMARKS_FILTER_CHANGED", null);
            }
        }
    }

    public static class ButtonOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView textView;
        private KioskItem item;
        private OptionsAdapter adapter;

        public ButtonOptionHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            textView = itemView.findViewById(R.id.option_button);
        }

        public void bind(KioskItem item, OptionsAdapter adapter){
            this.adapter = adapter;
            this.item = item;

            textView.setText(item.getKey());
        }

        @Override
        public void onClick(View v) {
            // Compares against the same constant that loadOptions passes when it creates the
            // button item.
            if (item.getTitle().equals("ACTION_SELECT_ALL")){
                adapter.applyDefaultSelection();
            }
        }
    }

    public static class DividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        public DividerDecoration(Drawable divider) {
            this.divider = divider;
        }

        @Override
        public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Left and right come from the recycler's padding, so each divider spans the content
            // width.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            if (parent.getAdapter() == null)
                return;

            // Skips the last position and any null child. With 4 items, dividers are drawn under
            // indices 0, 1 and 2.
            final int childCount = parent.getAdapter().getItemCount();
            for (int i = 0; i < childCount; i++) {

                if (i == childCount - 1) // hide the divider of the last child in the list
                    continue;

                final View child = parent.getChildAt(i);

                if (child == null) continue;

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }

        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the item's index as its view type: 0 gives the button row and 1 gives a checkbox
        // row.
        return items.get(position).getIndex();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type other than 0 gets a checkbox holder.
        if (viewType == 0)
            return new ButtonOptionHolder(inflater.inflate(R.layout.item_option_button, parent, false));
        return new CheckBoxOptionHolder(inflater.inflate(R.layout.item_option_checkbox, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (items != null){
            // Only types 0 and 1 are bound, and a holder of any other type keeps its old content.
            if (holder.getItemViewType() == 0){
                ((ButtonOptionHolder)holder).bind(items.get(position), this);
            }
            else if (holder.getItemViewType() == 1){
                ((CheckBoxOptionHolder)holder).bind(items.get(position), prefsName);
            }
        }
    }

    public OptionsAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
    }

    public void applyDefaultSelection(){
        // Only checkbox rows (index 1) are enabled; the button row is left as it is. Each enabled
        // row is passed to notifyItemChanged(i).
        if (this.items == null)
            return;
        for (int i = 0; i < items.size(); i++){
            KioskItem item = items.get(i);
            if (item.getIndex() == 1){
                item.persistEnabled(true, prefsName);
                notifyItemChanged(i);
            }
        }
        // Posts a single change event after all rows are updated, rather than one event per row.
        if (prefsName.equals("PREFS_ARCHIVE_FILTER")){
            EventPoster.post("ARCHIVE_FILTER_CHANGED", null);
        }
        else if (prefsName.equals("PREFS_BOOKMARKS_FILTER")){
            EventPoster.post("BOOKMARKS_FILTER_CHANGED", null);
        }
    }

    public void loadOptions(List<String> keys, String prefsName){

        this.prefsName = prefsName;
        items = new ArrayList<>();
        // The button row always sits at position 0, ahead of every checkbox.
        items.add(new KioskItem(App.getInstance().getResources().getString(R.string.show_all), 0, "ACTION_SELECT_ALL"));

        boolean loadedPref;
        for (String key : keys){
            // A key missing from the preferences defaults to false, so that group starts
            // unchecked. Each key goes through Integer.parseInt, and a non-numeric key throws
            // NumberFormatException.
            loadedPref = App.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, false);
            items.add(new KioskItem(App.getInstance().getCurrentAppState().getSession().getGroupById(Integer.parseInt(key)), 1, loadedPref));
        }

        // The list object is replaced wholesale, so a full data-set refresh is used.
        notifyDataSetChanged();
    }
}
