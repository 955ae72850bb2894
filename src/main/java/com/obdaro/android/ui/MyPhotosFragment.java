/*
 * Shows the user's stored photos as a list grouped by MLS id, with each group headed by a row
 * showing that id, and supports swipe-to-delete with undo. On resume the fragment registers on the
 * bus and posts a MyPhotosScanEvent. Its own subscriber reads the photo journal and posts
 * UI-thread runnables that first empty the adapter and then add each group. A swipe removes the
 * row from the adapter at once: undo puts it back, and discard deletes the journal record and the
 * file, then triggers a new scan. Pausing calls discardUndo on the list and unregisters from the
 * bus.
 */
package com.obdaro.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.MyPhotosScanEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.db.table.my_photos.MyPhotosJournal;
import com.obdaro.android.db.table.my_photos.MyPhotosJournalEntry;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import de.timroes.android.listview.EnhancedListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPhotosFragment extends BaseFragment {

    private static final String TAG = MyPhotosFragment.class.getSimpleName();

    private EnhancedListView listView;
    private View parentView;
    private static final int ITEM_VIEW_TYPE_PHOTO = 0;
    private static final int ITEM_VIEW_TYPE_MLS = 1;
    /**
     * The count is the highest type plus one, which gives 2 for the photo and MLS types.
     */
    private static final int ITEM_VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_MLS + 1;
    private Context context;

    /**
     * Each group is handed to the UI thread before the adapter is touched. One runnable clears the
     * list, then one is posted per MLS group.
     */
    @Subscribe
    public void onMyPhotosScanEvent(MyPhotosScanEvent scanEvent) {
        MyPhotosJournal db = new MyPhotosJournal(scanEvent.getContext());
        // The journal comes back as a map from MLS id to that id's photos; a null result leaves
        // the list untouched.
        Map<String, List<MyPhotosJournalEntry>> allPhotos = db.getMyPhotos();
        if (allPhotos != null) {
            runOnUiThread(new RunnableFragment() {
                @Override
                public void run() {
                    // An empty array makes addPhotos clear the adapter, so every scan rebuilds the
                    // list from scratch. This runnable is posted ahead of the groups.
                    addPhotos(new MyPhotosJournalEntry[0]);
                }
            });
            for (String key : allPhotos.keySet()) {
                // The array is built outside the runnable, so each runnable captures its own
                // group.
                final MyPhotosJournalEntry[] photos = allPhotos.get(key).toArray(new MyPhotosJournalEntry[0]);
                runOnUiThread(new RunnableFragment() {
                    @Override
                    public void run() {
                        addPhotos(photos);
                    }
                });
            }
        }
    }

    /**
     * Does nothing until onCreateView has set listView. A non-empty array is stored under its
     * first entry's MLS id and all rows are rebuilt; an empty array clears the adapter. Either way
     * the adapter is then notified.
     */
    private void addPhotos(final MyPhotosJournalEntry[] photos) {
        if (listView != null) {
            MyPhotosListAdapter adapter = (MyPhotosListAdapter) listView.getAdapter();
            if (photos.length > 0) {
                String mlsId = photos[0].getMlsId();
                adapter.addMls(mlsId, photos);
            } else {
                adapter.removeAll();
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.my_photos, container, false);

        listView = (EnhancedListView) parentView.findViewById(R.id.my_photos_list);
        // Kept for Toasts and for building scan events in scanForImages.
        context = inflater.getContext();
        // addPhotos later retrieves this adapter through listView.getAdapter() and casts it back.
        final MyPhotosListAdapter adapter = new MyPhotosListAdapter(context);
        listView.setAdapter(adapter);

        listView.setDivider(getResources().getDrawable(R.drawable.list_separator));
        // The divider height is given in pixels.
        listView.setDividerHeight(2);

        // set the callback, which will be called when an item should
        // be dismissed
        listView.setDismissCallback(new EnhancedListView.OnDismissCallback() {

            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {

                // Return an Undoable implementing every method
                final Object item = adapter.getItem(position);

                // Only photo rows can be swiped away. For a header row no Undoable is returned and
                // the adapter is left unchanged.
                if (item instanceof MyPhotosJournalEntry) {

                    final MyPhotosJournalEntry entry = (MyPhotosJournalEntry) item;
                    // The row leaves the adapter immediately; the file and its journal record stay
                    // until discard runs.
                    adapter.remove(position);
                    return new EnhancedListView.Undoable() {

                        @Override
                        public void undo() {
                            // Undo puts the same object back at the position it was removed from.
                            adapter.insert(position, item);
                        }

                        @Override
                        public void discard() {
                            // Delete the photo for good
                            adapter.discard(item);
                        }
                    };
                }

                return null;
            }
        });

        // Indicate to the user that items can be dismissed
        // using a swipe gesture from each side.
        listView.enableSwipeToDismiss();
        listView.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);

        // Set several undo properties
        listView.setUndoStyle(EnhancedListView.UndoStyle.COLLAPSED_POPUP);
        listView.setUndoHideDelay(TWO_SECONDS);


        // A long press only shows the swipe hint; returning true consumes the press.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(context, getResources().getString(R.string.list_swipe_to_delete), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        return parentView;
    }

    /**
     * Requests a scan of the stored photos
     */
    private void scanForImages() {
        // The event reaches this fragment's onMyPhotosScanEvent only while the fragment is
        // registered, between onResume and onPause.
        postToBus(new MyPhotosScanEvent(context));
    }

    @Override
    public void onPause() {
        if (listView != null) {
            // Pending undos are settled before the fragment leaves the bus.
            listView.discardUndo();
        }
        unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        postToBus(new GoogleAnalyticEvent("My Photos Screen"));
        // Registration comes before the scan request, so this fragment's subscriber is on the bus
        // when the event is posted.
        register(this);
        scanForImages();
    }

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
        return ActionBarInfoChangeEvent.create(R.string.menu_item_myphotos);
    }

    /**
     * Holds the data in two forms. map keeps each MLS id's photo array, and items is the flat row
     * list that getView renders, in which a String is a header and a MyPhotosJournalEntry is a
     * photo. addMls rebuilds items from map, while remove and insert change items only.
     */
    protected final class MyPhotosListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final HashMap<String, MyPhotosJournalEntry[]> map;
        private final List<Object> items;
        private final Map<String, Bitmap> imageCache;
        private final SimpleDateFormat format;
        private final Context mContext;

        public MyPhotosListAdapter(Context context) {
            mContext = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            map = new HashMap<>();
            items = new ArrayList<>();
            imageCache = new HashMap<>();
            // With no pattern, SimpleDateFormat uses the default locale's default date and time
            // pattern.
            format = new SimpleDateFormat();
        }

        public void remove(int position) {
            items.remove(position);
            notifyDataSetChanged();
        }

        public void insert(int position, Object item) {
            items.add(position, item);
            notifyDataSetChanged();
        }

        /**
         * Reports the metric, removes the journal record keyed by the file's absolute path,
         * deletes the file, then rescans so the list shows what remains.
         */
        public void discard(Object item) {
            postToBus(new GoogleAnalyticEvent("My Photos Table", "my photos delete"));
            File file = new File(((MyPhotosJournalEntry) item).getPath());
            MyPhotosJournal db = new MyPhotosJournal(mContext);
            db.removePhoto(file.getAbsolutePath());//Delete from DB
            file.delete(); //Delete from Filesystem
            scanForImages(); //Double check for photos deleted
        }

        /**
         * Every row reports itself as enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled for both kinds of item, so each branch sets padding, colours, line
            // count and icon visibility itself.
            final View v = convertView == null ? inflater.inflate(R.layout.my_photos_row, parent, false) : convertView;
            ImageView iconView = (ImageView) v.findViewById(R.id.my_photos_item_icon);
            LinearLayout container = (LinearLayout) v.findViewById(R.id.my_photos_container);
            TextView nameView = (TextView) v.findViewById(R.id.my_photos_item_name);
            Object item = getItem(position);

            if (item instanceof MyPhotosJournalEntry) {
                MyPhotosJournalEntry entry = (MyPhotosJournalEntry) item;
                container.setPadding(4, 4, 4, 0);
                nameView.setBackgroundColor(Color.rgb(235, 235, 235));
                nameView.setTextColor(Color.rgb(62, 62, 62));
                nameView.setLines(2);
                iconView.setVisibility(View.VISIBLE);

                // Date treats getDateTaken as epoch milliseconds.
                nameView.setText(getString(R.string.my_photos_photo_added, format.format(new Date(entry.getDateTaken()))));
                File file = new File(entry.getPath());
                if (file.exists()) {
                    String absolutePath = file.getAbsolutePath();
                    ImageLoader.getInstance().displayImage("file://" + absolutePath, iconView);
                }
            } else {
                container.setPadding(0, 0, 0, 0);
                // For header rows the item is the MLS id String, shown through the prefix
                // resource.
                nameView.setText(getString(R.string.my_photos_mls_prefix, item.toString()));
                nameView.setBackgroundColor(Color.rgb(48, 48, 48));
                nameView.setTextColor(Color.rgb(255, 255, 255));
                nameView.setLines(1);
                iconView.setVisibility(View.GONE);
            }
            return v;
        }

        /**
         * Does not notify the list itself; addPhotos notifies after calling this.
         */
        public void removeAll() {
            map.clear();
            items.clear();
        }

        /**
         * Replacing one id's group rebuilds every row in the HashMap's iteration order, which need
         * not match the order in which groups were added. Example: groups A (2 photos) and B (1
         * photo) give rows A, p, p, B, p or B, p, A, p, p. Empty arrays add no rows.
         */
        public void addMls(String mls, MyPhotosJournalEntry[] photos) {
            map.put(mls, photos);
            items.clear();
            for (String mlsKey : map.keySet()) {
                MyPhotosJournalEntry[] photosForKey = map.get(mlsKey);
                if (photosForKey != null && photosForKey.length > 0) {
                    //Add the header, this will render as the listing data
                    items.add(photosForKey[0].getMlsId());
                    for (MyPhotosJournalEntry photo : photosForKey) {
                        //Add the photo entries keyed by mls id
                        items.add(photo);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they shift whenever rows are removed or inserted.
            return position;
        }
    }
}
