/*
 * Displays one listing on a Google map with a details panel laid over it. The listing is loaded
 * from a key passed in the fragment arguments. The map setup waits for the first global layout: it
 * sizes the panel, fills it, limits gestures, pads the map by the panel height, zooms to an area
 * around the listing, posts action-bar info and adds the single marker. The thumbnail is shown
 * only in landscape, both at creation and on rotation. The fragment is on the bus only between
 * onResume and onPause, where it refreshes the panel when an unauthorized-action event arrives.
 */
package com.obdaro.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaro.android.AppState;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.UnauthorizedActionEvent;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.compat.CompatUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.io.Serializable;

public class ShowOnMapFragment extends SupportMapFragment implements
		DoAppFragmentInterface {

	private static final String TAG = ShowOnMapFragment.class.getSimpleName();

	/**
	 * Root layout that holds the map and the overlay controls; set in onCreateView and used by the
	 * other callbacks.
	 */
	private ViewGroup view;
	/**
	 * Stays null when the arguments hold no KeySearchData, and then the map setup is skipped.
	 */
	private Listing listing = null;

	/**
	 * Refreshes the details panel on the UI thread, and only while an activity is attached.
	 */
	@Subscribe
	public void onUnauthorizedActionEvent(UnauthorizedActionEvent event) {
		final Activity activity = getActivity();

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					View details = view
							.findViewById(R.id.search_map_preview_details_details);
					SearchListAdapter.populateListView(activity, details,
							getState().getFavoritesManager(), listing,
							getImageLoader(), true, false);
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Custom layout inflated without a parent; the map view is inserted into it further down.
		view = (ViewGroup) inflater.inflate(R.layout.search_map, null);

		// Thumbnail visibility follows orientation: visible in landscape, gone in portrait;
		// getImageLoader follows the same rule.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			view.findViewById(R.id.search_list_thumbnail_wrapper)
					.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.search_list_thumbnail_wrapper)
					.setVisibility(View.GONE);
		}

		((ViewGroup) view.findViewById(R.id.search_map_preview_details_details))
				.getChildAt(0).setBackgroundResource(0);
		((TextView) view.findViewById(R.id.search_list_price))
				.setTextColor(getResources().getColor(R.color.white));
		((TextView) view.findViewById(R.id.search_list_line_1))
				.setTextColor(getResources().getColor(R.color.white));
		((TextView) view.findViewById(R.id.search_list_line_2))
				.setTextColor(getResources().getColor(R.color.white));
		// Previous, next and draw controls are hidden because only one listing is shown.
		view.findViewById(R.id.search_map_previous).setVisibility(View.GONE);
		view.findViewById(R.id.search_map_next).setVisibility(View.GONE);
		view.findViewById(R.id.search_map_draw_button)
				.setVisibility(View.GONE);
		// Layers button opens a list from map_type_options that switches the map type.
		view.findViewById(R.id.search_map_layers_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						String[] types = getResources().getStringArray(
								R.array.map_type_options);
						builder.setItems(types,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// Items 0, 1 and 2 map to normal, satellite and hybrid;
										// any other index leaves the normal type.
										int type = GoogleMap.MAP_TYPE_NORMAL;
										switch (which) {
										case 0:
											type = GoogleMap.MAP_TYPE_NORMAL;
											break;
										case 1:
											type = GoogleMap.MAP_TYPE_SATELLITE;
											break;
										case 2:
											type = GoogleMap.MAP_TYPE_HYBRID;
											break;
										}
										getMap().setMapType(type);
									}
								});
						builder.show();
					}
				});

		// The standard map view from the superclass is placed at index 0 with match-parent size,
		// so it draws behind the overlay controls.
		View mapView = super.onCreateView(inflater, container,
				savedInstanceState);

		view.addView(mapView, 0, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Bundle args = getArguments();

		if (args != null) {
			Serializable arg = args
					.getSerializable(DefaultListingDetailsActivity.MLS_ID);

			// Only a KeySearchData argument is resolved into a listing; any other type or a
			// missing key leaves listing null.
			if (arg instanceof KeySearchData) {
				listing = getState().getListingsManager().getListing(
						(KeySearchData) arg);
			}
		}

		// The map setup is deferred until layout has run, because it reads the measured panel
		// height and needs the map view in place.
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						// The listener removes itself on its first call so the setup runs once;
						// API 16 and up use the newer removal method, older versions the
						// deprecated one.
						if (CompatUtils.isAtLeast(16)) {
							view.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							view.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}

						final Activity activity = getActivity();

						if (listing != null && activity != null) {
							View detailsContainer = view
									.findViewById(R.id.search_map_preview_details);

							ViewGroup.LayoutParams params = detailsContainer
									.getLayoutParams();
							// The panel gets a fixed height from resources, which is reused below
							// as the map's bottom padding.
							params.height = (int) getResources()
									.getDimension(
											R.dimen.search_map_detail_preview_height);
							detailsContainer.setLayoutParams(params);
							View details = view
									.findViewById(R.id.search_map_preview_details_details);

							SearchListAdapter.populateListView(getActivity(),
									details, getState().getFavoritesManager(),
									listing, getImageLoader(), true, false);
							final GoogleMap map = getMap();

							UiSettings settings = map.getUiSettings();
							settings.setMyLocationButtonEnabled(false);
							map.setMyLocationEnabled(false);

							// All gestures are turned off, then only scroll and zoom are turned
							// back on; the zoom buttons and my-location button stay off.
							settings.setAllGesturesEnabled(false);
							settings.setScrollGesturesEnabled(true);
							settings.setZoomGesturesEnabled(true);
							settings.setZoomControlsEnabled(false);

							// Bottom padding keeps the camera bounds and marker clear of the area
							// covered by the details panel.
							map.setPadding(0, 0, 0, params.height);

							// Centers on the listing with bounds sized by the filters' default
							// radius and zero extra padding.
							map.animateCamera(CameraUpdateFactory
									.newLatLngBounds(
											Utils.createLatLngBounds(
													new LatLng(listing
															.getLatitude(),
															listing.getLongitude()),
													getState()
															.getFiltersManager()
															.getDefaultRadiusFilterValue()),
											0));
							((ActionBarActivity) getActivity())
									.getSupportActionBar()
									.setDisplayHomeAsUpEnabled(true);

							// The action bar shows the listing's MLS id and plain address, sent as
							// a bus event.
							postToBus(ActionBarInfoChangeEvent.create(
									listing.getMlsId(),
									listing.getPlainAddress()));

							// A marker controller bound to this map, used here just to add the one
							// listing marker.
							final BaseMapMarkerController markerController = new BaseMapMarkerController(
									activity) {
								@Override
								public GoogleMap getMap() {
									return map;
								}
							};

							markerController.addMarker(listing);
							// Returning true consumes marker taps, so the map's default marker
							// behaviour does not run.
							map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

								@Override
								public boolean onMarkerClick(Marker marker) {
									return true;
								}
							});
						}
					}
				});

		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		View details = view
				.findViewById(R.id.search_map_preview_details_details);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			view.findViewById(R.id.search_list_thumbnail_wrapper)
					.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.search_list_thumbnail_wrapper)
					.setVisibility(View.GONE);
		}

		// Repopulates the panel after rotation so its content matches the new thumbnail
		// visibility.
		SearchListAdapter.populateListView(getActivity(), details, null,
				listing, ImageLoader.getInstance(), true, false);
	}

	@Override
	public ActionBarInfoChangeEvent getActionBarInfo(
			DoAppActivityInterface activity, boolean initialRequest) {
		// Returns an empty title; the real title is posted as an event after layout.
		return ActionBarInfoChangeEvent.create("");
	}

	@Override
	public boolean isModal() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bus registration follows resume/pause, so events are only handled while visible.
		getApp().getBus().register(this);
	}

	@Override
	public void onPause() {
		getApp().getBus().unregister(this);
		super.onPause();
	}

	/**
	 * Supplies an image loader only in landscape; in portrait it returns null, matching the hidden
	 * thumbnail.
	 */
	private ImageLoader getImageLoader() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? ImageLoader
				.getInstance() : null;
	}

	/* Convenience Methods */

	@Override
	public final void postToBus(Object object) {
		DoAppActivityInterface activity = getDoAppActivity();

		// Posting is skipped when no activity is attached.
		if (activity != null) {
			activity.postToBus(object);
		}
	}

	@Override
	public DoAppActivityInterface getDoAppActivity() {
		return (DoAppActivityInterface) getActivity();
	}

	@Override
	public DoAppApplication getApp() {
		// Needs an attached activity; getDoAppActivity returns null otherwise.
		return getDoAppActivity().getApp();
	}

	@Override
	public AppState getState() {
		return getApp().getState();
	}

	@Override
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
}
