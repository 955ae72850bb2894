/*
 * Binds Listing objects to search result rows: status text with an optional active or inactive
 * flag icon, price, two text lines, a favorite toggle and a remotely loaded thumbnail. getView
 * inflates or reuses a row and hands it to the static populateListView, which does all binding
 * from its arguments alone. The favorite toggle flips its own selected state at once and posts add
 * or remove requests plus an analytics event through FavoritesManager. The thumbnail's tag records
 * the URL it was last bound to, so rebinding the same listing does not restart its image load.
 */
package com.obdaro.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.obdaro.android.AppState;
import com.obdaro.android.R;
import com.obdaro.android.data.events.FavoriteAddRequest;
import com.obdaro.android.data.events.FavoriteRemoveRequest;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.publishers.FavoritesManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;

public class SearchListAdapter extends ArrayAdapter<Listing> {

	private final int layoutResource;
	private final FavoritesManager favoritesManager;
	private final ImageLoader imageLoader;
	private final boolean showFlag;
	private final boolean isGallery;

	public SearchListAdapter(Context context, int iLayoutResource, AppState state, boolean iShowFlag,boolean iIsGallery, ArrayList<Listing> listings) {
		// getView inflates layoutResource itself, so this layout is not what rows use; the list
		// passed in becomes the adapter's backing data.
		super(context, android.R.layout.simple_list_item_1, listings);

		this.imageLoader = ImageLoader.getInstance();

		this.layoutResource = iLayoutResource;
		this.favoritesManager = state.getFavoritesManager();
		this.showFlag = iShowFlag;
		this.isGallery = iIsGallery;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps whatever it last showed, and if no listing is found below it is
		// returned unchanged.
		View view = convertView == null ? LayoutInflater.from(getContext()).inflate(this.layoutResource, null) : convertView;
		Listing listing = null;
		try {
			listing = getItem(position);
		}
		catch (IndexOutOfBoundsException e) {
			// do nothing; listing will still be null
		}
		if (listing != null) {
			populateListView(getContext(), view, this.favoritesManager, listing, this.imageLoader, this.showFlag, this.isGallery);
		}
		return view;
	}

	public static void populateListView(final Context context, View view, final FavoritesManager favoritesManager, final Listing listing, ImageLoader imageLoader, boolean iShowFlag, final boolean isGallery) {

		TextView status = (TextView) view.findViewById(R.id.search_list_status);
		status.setText(listing.getStatus());

		if (iShowFlag) {
			status.setCompoundDrawablesWithIntrinsicBounds(listing.isShortDetailActiveFlagSet() ? R.drawable.flag_active : R.drawable.flag_inactive, 0, 0, 0);
		}
		else {
			status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		// Text colour follows the active flag even when iShowFlag hides the icon.
		status.setTextColor(context.getResources().getColor(listing.isShortDetailActiveFlagSet() ? R.color.listing_status_active : R.color.listing_status_inactive));

		TextView Price = (TextView) view.findViewById(R.id.search_list_price);
		Price.setText(listing.getDisplayablePrice());

		View favorite = view.findViewById(R.id.search_list_favorite);
		if (favoritesManager != null) {
			// The initial selected state is looked up by unique id, while the click handler checks
			// the Listing itself.
			favorite.setSelected(favoritesManager.isFavorite(listing.getUniqueId()));
			// The click handler reads its listing from this tag, which every bind overwrites, so a
			// recycled row acts on the listing it currently shows.
			favorite.setTag(listing);
			favorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Listing favListing = (Listing) v.getTag();
					if (favListing != null) {
						if (favoritesManager.isFavorite(favListing)) {
							// Selection is flipped before the request is posted, so the button
							// changes without waiting for the favorites state to update.
							v.setSelected(false);
							favoritesManager.postToBus(new FavoriteRemoveRequest(favListing));
							// Analytics category and action depend on whether the row belongs to
							// the gallery or the list; the MLS id is the label.
							if (isGallery) {
								favoritesManager.postToBus(new GoogleAnalyticEvent("Gallery Table", "gallery favorite remove", favListing.getMlsId()));
							}
							else {
								favoritesManager.postToBus(new GoogleAnalyticEvent("List Table", "list favorite remove", favListing.getMlsId()));
							}

						}
						else {
							v.setSelected(true);
							favoritesManager.postToBus(new FavoriteAddRequest(favListing));
							if (isGallery) {
								favoritesManager.postToBus(new GoogleAnalyticEvent("Gallery Table", "gallery favorite add", favListing.getMlsId()));
							}
							else {
								favoritesManager.postToBus(new GoogleAnalyticEvent("List Table", "list favorite add", favListing.getMlsId()));
							}
						}
					}
				}
			});
			favorite.setVisibility(View.VISIBLE);
		}
		else {
			favorite.setVisibility(View.GONE);

		}

		TextView line1 = (TextView) view.findViewById(R.id.search_list_line_1);
		line1.setText(listing.getListViewLine1());

		TextView line2 = (TextView) view.findViewById(R.id.search_list_line_2);
		line2.setText(listing.getListViewLine2());

		ImageView thumbnail = (ImageView) view.findViewById(R.id.search_list_thumbnail);

		// A thumbnail of only whitespace counts as missing: " " trims to length 0 and takes the
		// default-image branch.
		if (imageLoader != null && listing.getThumbnail() != null && listing.getThumbnail().trim().length() > 0) {

			// If the tag already holds this URL, the load in progress or finished is left alone
			// instead of blanking and reloading the image.
			if (!listing.getThumbnail().equals(thumbnail.getTag())) {

				// Clears the bitmap left from the listing this recycled view showed before, so it
				// does not linger while the new image loads.
				thumbnail.setImageBitmap(null);
				thumbnail.setBackgroundResource(R.color.transparent);
				thumbnail.setScaleType(ScaleType.CENTER_CROP);
				thumbnail.setTag(listing.getThumbnail());
				imageLoader.displayImage(listing.getThumbnail(), thumbnail, new ImageLoadingCompleteListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// On failure the default home image is shown fitted rather than cropped,
						// on the photo background colour.
						view.setBackgroundColor(context.getResources().getColor(R.color.search_photo_background));
						((ImageView) view).setImageResource(R.drawable.list_default_home);
						((ImageView) view).setScaleType(ScaleType.FIT_CENTER);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						view.setBackgroundColor(context.getResources().getColor(R.color.search_photo_background));
						((ImageView) view).setScaleType(ScaleType.CENTER_CROP);
					}
				});
			}

		}
		else {
			// The "default" tag differs from any real URL, so the next bind with a thumbnail
			// passes the tag check and starts a load.
			thumbnail.setScaleType(ScaleType.FIT_CENTER);
			thumbnail.setImageResource(R.drawable.list_default_home);
			thumbnail.setTag("default");
		}
	}
}
