/*
 * Shows one listing's details: the listing_detail layout with a web view of the listing's HTML, a
 * photo gallery built from local journal photos and remote picture URLs, and a favorite toggle.
 * The listing key comes from setMlsKey or the fragment arguments in onCreateView, which then
 * renders through updateDetails or updateNoDetails. Event-bus subscriptions, active only between
 * onResume and onPause, re-render when the listing reaches full detail, show a no-details page
 * when a matching search cancel result arrives, and refresh after unauthorized actions. Visibility
 * changes time each viewing for analytics, and onStop asks for any pending detail search for the
 * key to be cancelled.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.DetailSearchCancelRequestEvent;
import com.obdaro.android.data.events.DetailSearchCancelResultEvent;
import com.obdaro.android.data.events.ListingsChangedEvent;
import com.obdaro.android.data.events.UnauthorizedActionEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.db.table.my_photos.MyPhotosJournal;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.compat.CompatUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Our main detail view.  Manages the gallery and WebView UI elements.
 */
public final class ListingDetailsFragment extends BaseFragment {

    private static final String TAG = ListingDetailsFragment.class.getSimpleName();

    private static final String NO_DETAILS_URL = "file:///android_asset/no_details.html";

    private ViewGroup container;

    private List<ImageContainer> photoContainersList;

    /**
     * Picks the scale type once a gallery image arrives: on versions newer than 10 a landscape
     * bitmap is center-cropped and anything else fits inside the view, so 800x600 gives
     * CENTER_CROP while 600x800 or a null bitmap gives FIT_CENTER; older versions always fit
     * inside.
     */
    private final ImageLoadingCompleteListener imageLoadListener = new ImageLoadingCompleteListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView.ScaleType scale = null;
            if (CompatUtils.isNewerThan(10)) {
                scale = loadedImage != null && loadedImage.getWidth() > loadedImage.getHeight() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER;
            } else {
                scale = ImageView.ScaleType.FIT_CENTER;
            }
            ((ImageView) view).setScaleType(scale);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // After the inherited failure handling, a failed load shows the default home drawable
            // instead of leaving the view blank.
            super.onLoadingFailed(imageUri, view, failReason);
            if (view != null) {
                ((ImageView) view).setImageResource(R.drawable.list_default_home);
            }
        }

    };

    /**
     * Key of the shown listing, used for every lookup in the listings manager, the favorites check
     * and the local photo journal; it may stay null if neither the setter nor the arguments supply
     * one.
     */
    private KeySearchData mlsKey;

    private ListingDetailsActivityInterface parentActivity;

    /**
     * Start time in milliseconds of the current visible period; -1 means no period is being timed.
     */
    private long viewStart = -1;
    /**
     * Makes onDetailSearchCompleteEvent re-render at most once per full-detail load;
     * onActivityResult clears it when the edit screen is cancelled.
     */
    private boolean isAlreadyFullDetail = false;
    /**
     * Ensures the first gallery image is bound only once, so repeated gallery updates do not
     * reload it; unload() clears it.
     */
    private boolean isImageLoaded = false;

    /**
     * Suppresses scroll-change notifications except while the user touches the scroller and for
     * TWO_SECONDS after the finger lifts, so content-driven scrolling is ignored by the cancelable
     * scroll callback.
     */
    private class IgnoreProgrammaticScroll implements CancelableScrollViewListener, View.OnTouchListener {

        private Timer t = null;
        private boolean ignore = true;

        @Override
        public boolean onCancelableScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {
            // ignore starts true, so until the first touch every scroll change is reported as
            // ignorable.
            return !ignore;
        }

        @Deprecated
        @Override
        public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {
            //no-op
        }

        @Override
        public void onGlobalLayoutChanged(ObservableScrollView scrollView) {
            //no-op
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A down or move event marks scrolling as user-driven right away.
            if (MotionEvent.ACTION_DOWN == event.getAction() || MotionEvent.ACTION_MOVE == event.getAction()) {
                ignore = false;
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                // Cancels the timer from an earlier lift so its delayed reset cannot cut the new
                // two-second window short.
                if (null != t) {
                    t.cancel();
                    t.purge();
                }
                t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ignore = true;
                    }
                }, TWO_SECONDS);
            }
            // Returning false leaves the touch unconsumed, so the scroll view still handles it
            // normally.
            return false;
        }
    };

    /**
     * Starts the edit screen with request code 2, the same code onActivityResult checks to learn
     * that editing was cancelled.
     */
    public static void onEditListingPress(Activity activity, String editListingUrl, String editListingSuccessUrlExpr, KeySearchData key) {
        Intent intent = new Intent(activity, EditListingActivity.class);

        intent.putExtra(EditListingActivity.EXTRA_EDIT_LISTING_URL, editListingUrl);
        intent.putExtra(EditListingActivity.EXTRA_EDIT_LISTING_SUCCESS_URL, editListingSuccessUrlExpr);
        intent.putExtra(EditListingActivity.EXTRA_MLS_KEY, key);

        activity.startActivityForResult(intent, 2);
    }

    @SuppressWarnings("unused")
	@Subscribe
    public void onDetailSearchCancelResult(DetailSearchCancelResultEvent detailSearchCancelResultEvent) {
        // Only a cancel result whose key matches this fragment's key replaces the content with the
        // no-details page.
        if (detailSearchCancelResultEvent.getMlsKey().equalsType(mlsKey)) {
            updateNoDetails();
        }
    }

    @SuppressWarnings("unused")
	@Subscribe
    public void onDetailSearchCompleteEvent(ListingsChangedEvent detailSearchCompleteEvent) {
        Log.d(TAG, "Received DetailSearchCompleteEvent");
        // Once full detail has been rendered, further listing-change events are ignored until the
        // flag is reset.
        if (!isAlreadyFullDetail) {
            Listing listing = getState().getListingsManager().getListing(mlsKey);
            // Partial listings are skipped, so the page is redrawn only when the stored listing
            // reaches full detail level.
            if (listing != null && listing.getDetailLevel().isFull()) {
                updateDetails(getState().getListingsManager().getListing(mlsKey));
                isAlreadyFullDetail = true;
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onUnauthorizedActionEvent(UnauthorizedActionEvent unauthorizedEvent) {
        // Re-renders from the stored listing so the page reflects whatever state the unauthorized
        // action left behind.
        updateDetails(getState().getListingsManager().getListing(mlsKey));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled edit (request code 2) re-arms the full-detail refresh, so the next
        // listing-change event redraws the page.
        if (requestCode == 2 && resultCode == Activity.RESULT_CANCELED)
            isAlreadyFullDetail = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Becoming visible starts a new timing period; becoming hidden closes it only if one
            // was started.
            viewStart = System.currentTimeMillis();
        } else if (viewStart > 0) {
            // Only views longer than TWO_SECONDS are reported, with the duration in whole seconds:
            // 5500 ms becomes 5.5 and is truncated to 5.
            long duration = (System.currentTimeMillis() - viewStart);
            Listing listing = this.getState().getListingsManager().getListing(mlsKey);
            if (listing != null && duration > TWO_SECONDS) {
                postToBus(new GoogleAnalyticEvent("Details Navigate", listing.getMlsId(), "details listing viewed", (long) (duration / 1000.0)));
            }
            // All done
            viewStart = -1;
        }
    }

    @Override
    public void onStop() {
        // Posted before the superclass stop so the request for this key goes out while the
        // fragment is still fully set up.
        postToBus(new DetailSearchCancelRequestEvent(mlsKey));
        super.onStop();
    }

    public void setMlsKey(KeySearchData mlsKey) {
        this.mlsKey = mlsKey;
    }

    public void setParentActivity(ListingDetailsActivityInterface listingDetailsFragmentActivity) {
        parentActivity = listingDetailsFragmentActivity;

    }

    public ListingDetailsActivityInterface getParentActivity() {
        return parentActivity;
    }

    /**
     * Does nothing before onCreateView has inflated the layout or if the web view is absent.
     */
    public void updateNoDetails() {
        if (container != null) {
            final DoAppWebView detailsWv = (DoAppWebView) container.findViewById(R.id.listingDetailWebView);
            if (detailsWv != null) {
                detailsWv.loadUrl(NO_DETAILS_URL);
            }
        }
    }

    /**
     * Update the webView with the listing's HTML (if it exists), along with
     * the gallery and favorite status.
     */
    public void updateDetails(Listing listing) {
        // Before the layout exists this call does nothing; a null listing leaves the current views
        // unchanged.
        if (container != null) {
            ObservableScrollView scroll = getScrollView();
            final DoAppWebView detailsWv = (DoAppWebView) container.findViewById(R.id.listingDetailWebView);
            if (listing != null) {
                // A fresh listener per render, used as both the scroll-cancel listener and the
                // touch listener so touches drive its ignore window.
                IgnoreProgrammaticScroll ignoreListener = new IgnoreProgrammaticScroll();

                scroll.setVisibility(View.VISIBLE);

                // intelligent scroll listener
                scroll.setOnScrollCancelListener(ignoreListener);
                scroll.setOnTouchListener(ignoreListener);

                // The quick-return behaviour is attached only when the host activity provides an
                // options menu view.
                if (parentActivity.getOptionsMenuView() != null) {
                    // re-appear on scroll-up
                    scroll.setOnScrollListener(new QuickReturnForDetailOptions(parentActivity.getOptionsMenuView(), parentActivity.getOptionsMenuAnchorView()));
                }

                updateFavoriteStatus();

                updateDetailsGallery(listing);

                // handles the detail resize URLs
                detailsWv.setCallback(new DoAppWebView.DoAppWebViewCallbackEmpty() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        // detail resize
                        if (url.startsWith("detailresize:")) {
                            detailResize(view, false, url);
                            return true;
                        } else if (url.startsWith("detailresizeio:")) {
                            detailResize(view, true, url);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // isAdded() guards getResources(), which needs the fragment to be attached
                        // when the page finishes after detaching.
                        if (isAdded()) {
                            view.setBackgroundColor(getResources().getColor(R.color.white));
                        }
                    }
                });

                // The web view stays transparent while loading and turns white once the page
                // finishes.
                detailsWv.setBackgroundColor(Color.TRANSPARENT);

                String htmlInfo = listing.getInfo();

                if (htmlInfo != null) {
                    Uri uri = Uri.parse(parentActivity.getDetailsUrl());
                    detailsWv.loadDataWithBaseURL(uri.getScheme() + "://" + uri.getHost(), htmlInfo, "text/html", Xml.Encoding.UTF_8.toString(), (uri.getScheme().equals("http") ? "https" : "http") + "://" + uri.getHost());
                }

            }
        }
    }

    private void detailResize(final WebView view, final boolean ignoreOffset, final String url) {
        // Scroll target in pixels: 175dp for detailresize, or the very top for detailresizeio.
        final int scrollTop = ignoreOffset ? 0 : (int) Utils.dpToPx(175, getActivity());
        try {
            final ObservableScrollView scroll = getScrollView();
            // Posting defers the scroll until the queued UI work has run, so it applies after both
            // views are invalidated; a null scroll view throws here and is caught below.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.invalidate();
                    view.invalidate();
                    scroll.scrollTo(0, scrollTop);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse detail resize", e);
        }
    }

    private MyPhotosJournal getPhotoJournal() {
        MyPhotosJournal ret = null;
        // Local photos are available only when hosted by DefaultListingDetailsActivity; any other
        // host yields null and an empty local list.
        if (getActivity() != null && getActivity() instanceof DefaultListingDetailsActivity) {
            ret = ((DefaultListingDetailsActivity) getActivity()).getPhotosJournal();
        }
        return ret;
    }

    /**
     * Updates the gallery view.  If we have an array of pictures, then we
     * use those.  If not, then if we have a reference picture we use that.
     * Otherwise, we assume that no pictures exist.
     */
    private void updateDetailsGallery(Listing listing) {

        final List<String> galleryItems;
        // Remote media items win; without them the single reference picture is used if present,
        // else the remote list is empty.
        if (listing.getMediaItems() == null) {
            galleryItems = new ArrayList<String>();
            if (listing.getPicture() != null) {
                galleryItems.add(listing.getPicture());
            }
        } else {
            galleryItems = listing.getMediaItems();
        }

        MyPhotosJournal photoDb = getPhotoJournal();
        String[] files = photoDb == null ? new String[0] : photoDb.getPhotoPathsForId(mlsKey.getMlsKey());

        if (photoContainersList == null) {
            photoContainersList = new ArrayList<ImageContainer>();
        }

        updateImages(galleryItems, files);

        final ImageView gallery = (ImageView) container.findViewById(R.id.listingDetailImageView);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the remote list is checked, so the viewer opens only when the listing has
                // remote pictures.
                if (galleryItems == null || galleryItems.size() == 0) {
                    Log.d(TAG, "No photos found");
                } else {
                    final Intent intent = new Intent(getActivity(), PhotoGalleryActivity.class);
                    intent.putExtra(PhotoGalleryActivity.PHOTO_START_INDEX, 0);
                    // The viewer receives this fragment's container list, which updateImages
                    // clears and rebuilds on every gallery update.
                    intent.putExtra(PhotoGalleryActivity.PHOTO_LIST, (Serializable) photoContainersList);
                    startActivity(intent);
                    postToBus(new GoogleAnalyticEvent("Details Photos", "details photo viewer open", getMlsId()));
                }
            }
        });

        // The first container is local if any local photo exists, since updateImages adds local
        // paths first.
        if (photoContainersList.size() > 0 && !isImageLoaded) {
            photoContainersList.get(0).displayImage(gallery, ImageLoader.getInstance(), imageLoadListener);
            isImageLoaded = true;
        }
    }

    public void updateImages(List<String> urls, String[] localPaths) {
        // The list is rebuilt from scratch on each call; local files come first, then remote URLs,
        // and null inputs count as empty.
        photoContainersList.clear();

        // local photos first
        if (urls == null) urls = new ArrayList<String>();
        if (localPaths == null) localPaths = new String[0];
        for (String cur : localPaths) {
            photoContainersList.add(ImageContainer.createFile(cur));
        }

        // MLS
        for (String cur : urls) {
            photoContainersList.add(ImageContainer.createRemote(cur));
        }

        int numPhotos = photoContainersList.size();
        CharSequence countString;

        // An empty gallery still reads as image 1 of 1; otherwise the count shows 1 of the total,
        // e.g. 2 local plus 3 remote gives 1 of 5.
        if (numPhotos == 0) {
            countString = Html.fromHtml(getString(R.string.photo_viewer_gallery_count, 1, 1));
        } else {
            countString = Html.fromHtml(getString(R.string.photo_viewer_gallery_count, 1, numPhotos));
        }

        ((TextView) container.findViewById(R.id.listingDetailGalleryCount)).setText(countString);
    }

    public void setFavoriteStatusUI(final boolean isFavorite) {
        if (container != null) {
            final ImageView favoriteIcon = (ImageView) container.findViewById(R.id.listingDetailFavoriteImage);
            // The icon's selected state is what shows a listing as a favorite.
            favoriteIcon.setSelected(isFavorite);
        }
    }

    public void updateFavoriteStatus() {
        setFavoriteStatusUI(getParentActivity().isFavorite(mlsKey));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = (ViewGroup) inflater.inflate(R.layout.listing_detail, container, false);

        this.container.findViewById(R.id.listingDetailFavoriteImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mlsKey != null) {
                    // The analytics label is read before toggling, so it names the action taken
                    // rather than the resulting state.
                    String eventPurpose = getState().getFavoritesManager().isFavorite(mlsKey) ? "details remove favorite" : "details add favorite";
                    getParentActivity().toggleFavoritism(mlsKey);
                    postToBus(new GoogleAnalyticEvent("Details Controls", eventPurpose, getMlsId()));
                }
            }
        });

        final DoAppWebView detailsWv = (DoAppWebView) this.container.findViewById(R.id.listingDetailWebView);
        detailsWv.setHttpHandledExternally();

        // A key supplied through setMlsKey takes precedence over the one in the arguments bundle.
        if (mlsKey == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                KeySearchData tmpMlsId = (KeySearchData) bundle.getSerializable(ListingDetailsFragmentActivity.MLS_ID);
                if (tmpMlsId != null) {
                    mlsKey = tmpMlsId;
                }
            }
        }

        // Any failure while rendering is swallowed so the inflated view is still returned.
        if (mlsKey != null) {
            try {
                updateDetails(getState().getListingsManager().getListing(mlsKey));
            } catch (Throwable t) {
            }
        } else {
            try {
                updateNoDetails();
            } catch (Throwable t) {
            }
        }

        return this.container;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus subscriptions receive events only while resumed; onPause unregisters before the
        // superclass pause.
        register(this);
    }

    @Override
    public void onPause() {
        unregister(this);
        super.onPause();
    }

    public ViewGroup getContentView() {
        return container;
    }

    /**
     * Falls back to the root view when it is itself the scroll view and has no child with the
     * scroller id; returns null before inflation.
     */
    public ObservableScrollView getScrollView() {
        ObservableScrollView scroll = null;
        if (container != null) {
            scroll = (ObservableScrollView) container.findViewById(R.id.listingDetailScroller);
            if (scroll == null) {
                View v = getContentView();
                if (v instanceof ObservableScrollView) {
                    scroll = (ObservableScrollView) v;
                }
            }
        }
        return scroll;
    }

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
        // Nothing to do
        return null;
    }

    public void updateGalleryWithLocalPhotos() {
        updateDetailsGallery(getState().getListingsManager().getListing(mlsKey));
    }

    /**
     * Clearing the flag lets the next gallery update bind the first image again.
     */
    public void unload() {
        isImageLoaded = false;
    }

    /**
     * Returns an empty string, never null, when there is no key or no stored listing.
     */
    public String getMlsId() {
        String mlsId = null;
        if (mlsKey != null) {
            Listing listing = getState().getListingsManager().getListing(mlsKey);
            if (listing != null) {
                mlsId = listing.getMlsId();
            }
        }
        if (mlsId == null) {
            mlsId = "";
        }
        return mlsId;
    }

}
