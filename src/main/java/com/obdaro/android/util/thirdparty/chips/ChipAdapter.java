/*
 * Drop-down adapter that suggests chip filters for a ChipTextView as the user types. At
 * construction it copies the FiltersManager's chip list and appends a my-location chip. That list
 * then feeds a lazily created AppFilter. performFiltering selects chips through keepObject, and
 * publishResults clears the adapter and refills it with the kept chips. Each notify call copies
 * the full list into the filter again, so the next query searches all chips rather than the last
 * results.
 */
package com.obdaro.android.util.thirdparty.chips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.AppState;
import com.obdaro.android.R;
import com.obdaro.android.data.search.listings.filters.ChipFilter;
import com.obdaro.android.publishers.FiltersManager;
import com.obdaro.android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChipAdapter extends ArrayAdapter<ChipFilter> {

    private static final String TAG = ChipAdapter.class.getSimpleName();
    private Filter filter;
    private ChipTextView searchBox;
    private FiltersManager fm;
    /**
     * Snapshot taken in the constructor; later changes to the manager's list are not seen by this
     * adapter.
     */
    private ArrayList<ChipFilter> allChipFilters;

    public ChipAdapter(Context context, AppState appState, ChipTextView searchBox) {
        super(context, R.layout.chip_filter_row);
        this.searchBox = searchBox;
        fm = appState.getFiltersManager();
        if (fm != null) {
            allChipFilters = new ArrayList<>(fm.getAllChipFilters());
        } else {
            allChipFilters = new ArrayList<>();
        }

        // Appended after the copied filters; keepObject always keeps this chip, so it appears in
        // every filtered result.
        ChipFilter myLocationChipFilter = new ChipFilter(null, context.getString(R.string.filters_chip_my_location), "Current Location", ChipFilter.ChipType.MY_LOCATION);
        allChipFilters.add(myLocationChipFilter);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.chip_filter_row, parent, false);
        }

        ChipFilter chip = getItem(position);

        TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(chip.getFilterValue());

        TextView typeView = (TextView) view.findViewById(R.id.type);
        typeView.setText(chip.getFilterType());

        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        iconView.setImageResource(chip.getChipType().getDrawable());

        return view;
    }

    /**
     * Chips already in the search box are dropped. Any other chip matches, ignoring case, when its
     * value starts with the typed text or contains a space followed by it. For example, mask "san"
     * keeps "San Jose" and "North San Juan" but not "Pisano".
     */
    protected boolean keepObject(Object obj, String mask) {
        if (!((ChipFilter) obj).getChipType().equals(ChipFilter.ChipType.MY_LOCATION)) {
            if (searchBox.getObjects().contains(obj)) {
                return false;
            } else {
                return (((ChipFilter) obj).getFilterValue().toLowerCase().startsWith(mask.toLowerCase()) || ((ChipFilter) obj).getFilterValue().toLowerCase().contains(" " + mask.toLowerCase()));
            }
        } else
            return true;
    }

    /**
     * Resets the filter's source to the full list before notifying; publishResults calls this too,
     * so each published result restores the full search source.
     */
    @Override
    public void notifyDataSetChanged() {
        ((AppFilter) getFilter()).setSourceObjects(allChipFilters);
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        ((AppFilter) getFilter()).setSourceObjects(allChipFilters);
        super.notifyDataSetInvalidated();
    }

    /**
     * Created on first use and reused afterwards; the notify overrides call this too, so they also
     * create the filter if needed.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new AppFilter(allChipFilters);
        }
        return filter;
    }

    private class AppFilter extends Filter {
        private ArrayList<ChipFilter> mSourceObjects;

        public AppFilter(List<ChipFilter> objects) {
            setSourceObjects(objects);
        }

        /**
         * The list is copied under the filter's lock, so the caller's list can change without
         * altering the source.
         */
        public void setSourceObjects(List<ChipFilter> objects) {
            synchronized (this) {
                mSourceObjects = new ArrayList<ChipFilter>(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            long timeInMillis = System.currentTimeMillis();
            FilterResults result = new FilterResults();
            // A null or empty query returns the whole source list unchanged, including the
            // my-location chip.
            if (chars != null && chars.length() > 0) {
                String mask = chars.toString();
                final ArrayList<ChipFilter> keptObjects = new ArrayList<ChipFilter>();
                // Several exact matches end up in reverse source order, since each is inserted at
                // index zero; exact matching trims the value but not the mask.
                for (ChipFilter object : mSourceObjects) {
                    if (keepObject(object, mask)) {
                        // exact matches go to the top of the list
                        if (object.getFilterValue().toLowerCase().trim().equals(mask.toLowerCase())) {
                            keptObjects.add(0, object);
                        } else {
                            keptObjects.add(object);
                        }
                    }
                }
                result.count = keptObjects.size();
                result.values = keptObjects;
            } else {
                result.values = mSourceObjects;
                result.count = mSourceObjects.size();
            }
            long timeOutMillis = System.currentTimeMillis();
            String timeDiff = "filter time: " + (timeOutMillis - timeInMillis) + "ms";
            Log.d(TAG, timeDiff);
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The adapter is cleared first, so a zero count leaves it empty and observers are told
            // the data is invalid instead of changed.
            clear();
            if (results.count > 0) {
                addAll((Collection<ChipFilter>) results.values);
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
