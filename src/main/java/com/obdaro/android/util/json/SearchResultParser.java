/*
 * Reads a streamed JSON search response, one token at a time, into a SearchResult. The result
 * combines the result description, listings with their boundary, agents, saved searches and an
 * overload entry. All readers share one JsonParser cursor, and each one must leave that cursor on
 * the last token of the value it read, so the caller's loop can advance to the next field. parse()
 * posts a start event, builds the result once and caches it, then posts a complete event on the
 * optional bus. The meta reader sets srm and totalResultCount, and the listing reader later uses
 * them for detail level and per-listing events, so their effect depends on result_description
 * coming before result_set in the stream.
 */
package com.obdaro.android.util.json;

import com.obdaro.android.data.events.SearchParserCompleteEvent;
import com.obdaro.android.data.events.SearchParserFailedEvent;
import com.obdaro.android.data.events.SearchParserListingEvent;
import com.obdaro.android.data.events.SearchParserStartEvent;
import com.obdaro.android.data.search.BoundaryWithGoogleMaps;
import com.obdaro.android.data.search.ListingResultSet;
import com.obdaro.android.data.search.RetsSavedSearch;
import com.obdaro.android.data.search.SearchDataOverload;
import com.obdaro.android.data.search.SearchResult;
import com.obdaro.android.data.search.SearchResultDescription;
import com.obdaro.android.data.search.agents.AgentResult;
import com.obdaro.android.data.search.agents.AgentSearchData;
import com.obdaro.android.data.search.listings.Action;
import com.obdaro.android.data.search.listings.Action.ActionType;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.data.search.listings.SearchData.ResultDetailLevel;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;
import com.obdaro.android.util.DataUtils;
import com.obdaro.android.util.Log;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonStreamContext;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;

/**
 * Parses a streamed JSON search response into a {@link SearchResult}.
 * 
 */
public class SearchResultParser {

	/**
	 * Log tag for every message this parser writes, except bus events, which are logged under
	 * "BUS".
	 */
	private final static String TAG = SearchResultParser.class.getSimpleName();

	/**
	 * Keys inside each media object: image_url values are collected, index_id values are passed
	 * over.
	 */
	public static final String MEDIA_ITEM_IMAGE_URL = "image_url";

	public static final String MEDIA_ITEM_INDEX_URL = "index_id";

	/**
	 * Top-level field names that buildSearchResult dispatches on, next to the literal names
	 * g_status, agents, contacts and total.
	 */
	public static final String RESULT_META_DATA_KEY = "result_description";

	public static final String RESULT_SET_KEY = "result_set";

	public static final String OVERLOAD = "overload";

	public static final String SAVED_SEARCHES_KEY = "saved_searches";

	/**
	 * Filled in by buildSearchResult; srm is also read by readListingFromJson to pick the detail
	 * level, so it only matters for listings parsed after it.
	 */
	private ListingResultSet lrs;
	private SearchResultDescription srm;
	private AgentResult agents;

	private final JsonParser sourceParser;
	private final SearchData searchData;
	private final AgentSearchData agentSearchData;

	/**
	 * Cached result, so a second parse() call returns the same object without touching the stream
	 * again.
	 */
	private SearchResult result = null;

	private final Bus bus;

	/**
	 * Copied from the description's total unless its status is "error", then lowered by one for
	 * each dropped listing; for example, a total of 3 with one dropped listing ends at 2. Listing
	 * events are posted only while it is positive.
	 */
	private int totalResultCount = 0;

	/**
	 * Nothing is read here; the bus may be null, in which case postToBus does nothing, and a null
	 * parser is only reported when parse() is called.
	 */
	public SearchResultParser(final JsonParser jp,
			final SearchData iSearchData,
			final AgentSearchData iAgentSearchData, final Bus iBus) {
		this.sourceParser = jp;
		this.searchData = iSearchData;
		this.agentSearchData = iAgentSearchData;
		this.bus = iBus;
	}

	/**
	 * A null parser is the only failure here that posts a failed event before throwing; errors
	 * from building are logged and rethrown to the caller.
	 */
	public SearchResult parse() throws Exception {
		if (sourceParser == null) {
			final String msg = "Must set sourceParser and resultId before calling parse()";
			final RuntimeException ex = new RuntimeException(msg);
			postToBus(new SearchParserFailedEvent(searchData, msg, ex));
			throw ex;
		}

		postToBus(new SearchParserStartEvent(searchData, agentSearchData));

		// Builds only on the first call; later calls post the start and complete events again
		// around the cached result.
		if (result == null) {
			result = buildSearchResult();
		}

		postToBus(new SearchParserCompleteEvent(searchData, agentSearchData,
				result));

		return result;
	}

	/**
	 * Expects the root to be an object and walks its fields; each branch consumes the field's
	 * value, so the loop's nextToken lands on the next field name or the closing brace.
	 */
	private SearchResult buildSearchResult() throws Exception {
		try {
			if (sourceParser.nextToken() != JsonToken.START_OBJECT) {
				throw new java.io.IOException(
						"Expected search result to start with Object");
			}

			srm = null;
			// Starts with an empty listing set, so the result still has one when result_set is
			// absent.
			lrs = new ListingResultSet(new ArrayList<Listing>(), null);
			agents = null;
			String agentStatus = null;
			// -1 marks that no total field was present.
			int agentCountTotal = -1;
			List<ListingAgent> agentList = null;
			List<RetsSavedSearch> retsSavedSearches = null;
			SearchDataOverload overload = null;

			while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
				final String fieldName = sourceParser.getCurrentName();

				if (RESULT_META_DATA_KEY.equals(fieldName)) {
					srm = readMetaDataFromJson();
				} else if (RESULT_SET_KEY.equals(fieldName)) {
					lrs = readListingResultFromJson();
				} else if ("g_status".equals(fieldName)) {
					// Step from the field name onto its value before reading the text.
					sourceParser.nextToken();
					agentStatus = sourceParser.getText();
				} else if ("agents".equals(fieldName)
						|| "contacts".equals(fieldName)) {
					agentList = readAgentsFromJson();
				} else if ("total".equals(fieldName)) {
					sourceParser.nextToken();
					agentCountTotal = sourceParser.getIntValue();
				} else if (SAVED_SEARCHES_KEY.equals(fieldName)) {
					retsSavedSearches = readSavedSearchesFromJson();
				} else if (OVERLOAD.equals(fieldName)) {
					overload = readOverloadFromJson();
					Log.e(TAG, "overload: " + overload);
				}

				// Rechecked after every field, so the count is taken as soon as the description
				// has been read; status is compared without regard to case.
				if ((srm != null)
						&& !"error".equalsIgnoreCase(srm.getStatus())) {
					this.totalResultCount = srm.getTotalCount();
				}
			}

			// An AgentResult exists only if an agents or contacts array appeared; a total or
			// g_status on its own produces none.
			if (agentList != null) {
				agents = new AgentResult(agentCountTotal, agentStatus,
						agentList);
			}

			final SearchResult result = new SearchResult(searchData, srm, lrs,
					agentSearchData, agents, retsSavedSearches, overload);

			return result;

		} catch (Exception e) {
			// The exception is logged and rethrown unchanged.
			Log.e(TAG, "Exception: " + e.getMessage(), e);

			throw e;
		}
	}

	/**
	 * Expects an object and returns null unless it holds a propType field.
	 */
	private SearchDataOverload readOverloadFromJson()
			throws JsonParseException, IOException {
		SearchDataOverload overload = null;

		if (sourceParser.nextToken() != JsonToken.START_OBJECT) {
			throw new java.io.IOException(
					"Expected metadata to start with an Object");
		}

		while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = sourceParser.getCurrentName();

			if ("propType".equals(fieldName)) {
				sourceParser.nextToken();
				final String propertyType = sourceParser.getText();

				if (overload == null) {
					overload = new SearchDataOverload();
				}

				// The same property type text fills three name slots, with "All" and an empty list
				// for the rest.
				overload.setPropType(new PropertyType(propertyType,
						propertyType, "All", new ArrayList<>(),
						propertyType));
			}
		}

		return overload;
	}

	/**
	 * Fields missing from the object keep their defaults of null or 0.
	 */
	private SearchResultDescription readMetaDataFromJson()
			throws JsonParseException, IOException {

		if (sourceParser.nextToken() != JsonToken.START_OBJECT) {
			throw new java.io.IOException(
					"Expected metadata to start with an Object");
		}
		String tStatus = null;
		String tMsg = null;
		int tReturned = 0;
		int tTotal = 0;
		String tListingType = null;
		ResultDetailLevel dl = null;
		int overLoad = 0;
		int threshold = 0;

		while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = sourceParser.getCurrentName();

			if (fieldName.equals("status")) {
				sourceParser.nextToken();
				tStatus = sourceParser.getText();
			} else if (fieldName.equals("msg")) {
				sourceParser.nextToken();
				tMsg = sourceParser.getText();
			} else if (fieldName.equals("returned")) {
				sourceParser.nextToken();
				tReturned = sourceParser.getIntValue();
			} else if (fieldName.equals("total")) {
				sourceParser.nextToken();
				tTotal = sourceParser.getIntValue();
			} else if (fieldName.equals("listing_type")) {
				sourceParser.nextToken();
				tListingType = sourceParser.getText();
			} else if (fieldName.equals("return_level")) {
				sourceParser.nextToken();
				// The text must equal an enum constant name exactly; otherwise valueOf throws
				// IllegalArgumentException, which ends the whole build.
				dl = ResultDetailLevel.valueOf(sourceParser.getText());
			} else if (fieldName.equals("overloadcount")) {
				sourceParser.nextToken();
				overLoad = sourceParser.getIntValue();
			} else if (fieldName.equals("threshold")) {
				sourceParser.nextToken();
				threshold = sourceParser.getIntValue();
			} else {
				Log.d(TAG, "Found unexpected tag:" + fieldName);
			}

		}

		final SearchResultDescription result = new SearchResultDescription(
				tStatus, tMsg, tReturned, tTotal, tListingType, dl, overLoad,
				threshold);

		return result;
	}

	/**
	 * Each loop step lands on an element's START_OBJECT, and the agent reader consumes tokens up
	 * to that element's END_OBJECT.
	 */
	private List<ListingAgent> readAgentsFromJson() throws JsonParseException,
			IOException, JSONException {

		if (sourceParser.nextToken() != JsonToken.START_ARRAY) {
			throw new java.io.IOException(
					"Expected data to start with an Array");
		}

		final List<ListingAgent> agentList = new ArrayList<ListingAgent>();

		while (sourceParser.nextToken() != JsonToken.END_ARRAY) {
			final ListingAgent agent = readListingAgentFromAgentListJson();

			agentList.add(agent);
		}

		return agentList;
	}

	/**
	 * Same array walk as the agent list, with each element read as a user key and value pair.
	 */
	private List<RetsSavedSearch> readSavedSearchesFromJson()
			throws JsonParseException, IOException, JSONException {

		if (sourceParser.nextToken() != JsonToken.START_ARRAY) {
			throw new java.io.IOException(
					"Expected data to start with an Array");
		}

		final List<RetsSavedSearch> retList = new ArrayList<RetsSavedSearch>();

		while (sourceParser.nextToken() != JsonToken.END_ARRAY) {
			final RetsSavedSearch curSearch = readRetsSavedSearchFromAgentListJson();
			retList.add(curSearch);
		}

		return retList;
	}

	/**
	 * Read contents into ListingResultSet object from JSON.
	 * 
	 */
	public ListingResultSet readListingResultFromJson() throws JSONException,
			java.io.IOException {
		// Expects an object holding an optional boundary and a listings array; other fields are
		// only logged.
		if (sourceParser.nextToken() != JsonToken.START_OBJECT) {
			throw new java.io.IOException(
					"Expected data to start with an Object");
		}

		final List<Listing> listings = new ArrayList<Listing>();
		BoundaryWithGoogleMaps boundary = null;

		while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = sourceParser.getCurrentName();

			if (fieldName.equals("boundary")) {
				// The boundary reader receives the parser positioned on the field name.
				boundary = BoundaryWithGoogleMaps
						.readBoundaryFromJson(sourceParser);
			} else if (fieldName.equals("listings")) {

				if (sourceParser.nextToken() != JsonToken.START_ARRAY) {
					throw new java.io.IOException(
							"Expected listings to start with an Array");
				}

				// 1-based position handed to each kept listing; it only advances for kept ones, so
				// listings A, dropped B, C get positions 1 and 2.
				int count = 1;

				while (sourceParser.nextToken() != JsonToken.END_ARRAY) {
					// The loop's nextToken has just moved onto the listing's START_OBJECT, which
					// readListingFromJson checks with getCurrentToken rather than advancing.
					final Listing listing = readListingFromJson(count);

					if (listing != null) {
						listings.add(listing);

						if (totalResultCount > 0) {
							postToBus(new SearchParserListingEvent(searchData,
									listing));
						}

						++count;
					} else {
						// A dropped listing comes back as null and lowers the running total.
						--totalResultCount;
					}
				}

			} else {
				Log.d(TAG, "Unrecognized field:" + fieldName);
			}

		}

		final ListingResultSet result = new ListingResultSet(listings, boundary);

		return result;
	}

	/**
	 * Precondition: the current token is the listing's START_OBJECT. The method returns null when
	 * the listing has no id or when reading fails.
	 */
	public Listing readListingFromJson(int position) throws JSONException,
			java.io.IOException {

		if (sourceParser.getCurrentToken() != JsonToken.START_OBJECT) {
			throw new java.io.IOException(
					"Expected listing data to start with an Object");
		}
		// After START_OBJECT the context is the listing's own object, so its parent is the
		// enclosing array's context; the parser is back in that context only on the listing's
		// closing brace.
		final JsonStreamContext listingParent = sourceParser
				.getParsingContext().getParent();

		// INVALID_LAT_LNG marks a coordinate that was absent or unparseable; such a listing is still
		// kept.
		double latitude = Listing.INVALID_LAT_LNG;
		double longitude = Listing.INVALID_LAT_LNG;

		// Defaults used when a field is absent or fails to parse.
		int price = 0;
		String mls = null;
		String mlsIdDisplayable = null;
		String status = null;

		String picture = null;
		String htmlInfo = null;
		String shareUrl = null;

		String thumbnail = null;
		String popoverThumbnail = null;

		String listviewLine1 = null;
		String listviewLine2 = null;
		String balloonLine1 = null;
		String balloonLine2 = null;

		String retsAuthServer = null;

		String address = null;

		Listing result = null;

		String propType = null;

		ListingAgent agent = null;

		List<String> mediaItems = null;
		List<Action> actionItems = null;

		Date modified = null;
		Date listed = null;

		// A listing counts as active unless doapp_is_active says otherwise.
		boolean isActive = true;
		boolean isOpenHouse = false;
		boolean isPriceReduced = false;

		// Declared outside the try so the error log can name the field that was being read.
		String fieldName = "";
		try {

			while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
				fieldName = sourceParser.getCurrentName();

				// A ClassCastException from one field is logged and the loop goes on with the next
				// token, keeping the listing.
				try {

					if ("lat".equals(fieldName)) {
						sourceParser.nextToken();
						// Read as text, so both numeric and quoted coordinates parse; on failure
						// the invalid marker stays.
						final String latitudeAsString = sourceParser.getText();
						try {
							latitude = Double.parseDouble(latitudeAsString);
						} catch (final NumberFormatException e) {
							Log.e(TAG,
									"Failed to parse latitude: "
											+ latitudeAsString);
						}
					} else if ("long".equals(fieldName)) {
						sourceParser.nextToken();
						final String longitudeAsString = sourceParser.getText();
						try {
							longitude = Double.parseDouble(longitudeAsString);
						} catch (final NumberFormatException e) {
							Log.e(TAG,
									"Failed to parse longitude: "
											+ longitudeAsString);
						}
					} else if ("price".equals(fieldName)) {
						sourceParser.nextToken();
						final String strPrice = sourceParser.getText();

						try {
							// Whole numbers parse directly, and "199000.75" falls back to a float
							// truncated to 199000; if both fail, price stays 0.
							price = Integer.parseInt(strPrice);
						} catch (final NumberFormatException e) {
							try {
								// try to parse as a float and cast to int
								price = (int) Float.parseFloat(strPrice);
							} catch (final NumberFormatException e1) {
								Log.e(TAG, "Failed to parse price: " + strPrice);
							}
						}
					} else if ("mls".equals(fieldName)) {
						sourceParser.nextToken();
						mls = sourceParser.getText();
					} else if ("mlsIdDisplayable".equals(fieldName)) {
						sourceParser.nextToken();
						mlsIdDisplayable = sourceParser.getText();
					} else if ("Status".equals(fieldName)) {
						sourceParser.nextToken();
						status = sourceParser.getText();
					} else if ("pic".equals(fieldName)) {
						sourceParser.nextToken();
						picture = sourceParser.getText();
					} else if ("info".equals(fieldName)) {

						// value is read and ignored
						sourceParser.nextToken();
						sourceParser.getText();

					} else if ("info_obj".equals(fieldName)) {

						if (sourceParser.nextToken() != JsonToken.START_OBJECT) {
							throw new java.io.IOException(
									"Expected info_obj to start with an Object");
						}

						// Each token inside info_obj is only logged; nothing from it reaches the
						// listing.
						while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
							final String key = sourceParser.getText();
							final String value = sourceParser.getText();

							Log.d(TAG, key + "=>" + value);
						}

					} else if ("jsonHTML".equals(fieldName)) {

						if (sourceParser.nextToken() != JsonToken.START_OBJECT) {
							throw new java.io.IOException(
									"Expected jsonHTML to start with an Object");
						}

						// htmlInfo ends up with the text of the last token read before the closing
						// brace.
						while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
							sourceParser.getText(); // info
							htmlInfo = sourceParser.getText(); // html
						}

					} else if ("listing_url".equals(fieldName)) {
						sourceParser.nextToken();
						shareUrl = sourceParser.getText();
					} else if ("thumbnail".equals(fieldName)) {
						sourceParser.nextToken();
						thumbnail = sourceParser.getText();
					} else if ("popover_thumbnail_android"
							.equals(fieldName)) {
						sourceParser.nextToken();
						popoverThumbnail = sourceParser.getText();
					} else if ("shortdesc".equals(fieldName)) {
						sourceParser.nextToken();
						listviewLine1 = sourceParser.getText();
					} else if ("shortdesc2".equals(fieldName)) {
						sourceParser.nextToken();
						listviewLine2 = sourceParser.getText();
					} else if ("popover_desc1".equals(fieldName)) {
						sourceParser.nextToken();
						balloonLine1 = sourceParser.getText();
					} else if ("popover_desc2".equals(fieldName)) {
						sourceParser.nextToken();
						balloonLine2 = sourceParser.getText();
					} else if ("address".equals(fieldName)) {
						sourceParser.nextToken();
						address = sourceParser.getText();
					} else if ("agent".equals(fieldName)) {
						// The agent value is an array; the nested reader consumes it through its
						// END_ARRAY.
						agent = readListingAgentFromListingJson();
					} else if ("doapp_propType".equals(fieldName)) {
						sourceParser.nextToken();
						// When present, overrides the search's property type in the built listing.
						propType = sourceParser.getText();
					} else if ("retsAuthKey".equals(fieldName)) {
						sourceParser.nextToken();
						// The retsAuthKey value is stored as retsAuthServer.
						retsAuthServer = sourceParser.getText();
					} else if ("media".equals(fieldName)) {
						mediaItems = readMediaItemsFromListingJson();
					} else if ("modified".equals(fieldName)) {
						sourceParser.nextToken();
						String dateString = sourceParser.getText();

						// Each date uses the shared format from DataUtils; a string it cannot
						// parse leaves the date null and keeps the listing.
						final SimpleDateFormat sdf = DataUtils
								.getSimpleDateFormat();

						try {
							modified = sdf.parse(dateString);
						} catch (final ParseException ex) {
							Log.e(TAG, "Failed to parse modified date ("
									+ dateString + "): " + ex.getMessage());
						}
					} else if ("listed".equals(fieldName)) {
						sourceParser.nextToken();
						String dateString = sourceParser.getText();

						final SimpleDateFormat sdf = DataUtils
								.getSimpleDateFormat();

						try {
							listed = sdf.parse(dateString);
						} catch (final ParseException ex) {
							Log.e(TAG, "Failed to listing date ("
									+ dateString + "): " + ex.getMessage());
						}
					} else if ("actions".equals(fieldName)) {
						actionItems = readActionItemsFromListingJson();
					} else if ("doapp_is_active".equals(fieldName)) {
						sourceParser.nextToken();
						// Only 1 means true and any other integer means false; a non-numeric value
						// makes getIntValue throw, which drops the listing through the outer
						// catch.
						int iisActive = sourceParser.getIntValue();
						if (iisActive == 1) {
							isActive = true;
						} else {
							isActive = false;
						}
					} else if ("doapp_has_openhouse".equals(fieldName)) {
						sourceParser.nextToken();
						int iisOpenHouse = sourceParser.getIntValue();
						if (iisOpenHouse == 1) {
							isOpenHouse = true;
						} else {
							isOpenHouse = false;
						}
					} else if ("doapp_price_reduced".equals(fieldName)) {
						sourceParser.nextToken();
						String pr = sourceParser.getText();
						// Any non-empty text, even "0", marks the price as reduced.
						if (pr != null && pr.length() > 0) {
							isPriceReduced = true;
						} else {
							isPriceReduced = false;
						}

					} else {
						Log.d(TAG, "Unrecognized field:" + fieldName);
						// Moves onto the value; skipChildren then passes over a nested object or
						// array and does nothing for a scalar.
						sourceParser.nextToken();
						sourceParser.skipChildren();
					}
				} catch (final ClassCastException ex) {
					Log.wtf(TAG,
							"Exception while parsing: " + ex.getMessage(), ex);
				}
			}

			// SHORT is used unless a description read earlier carries a detail level.
			ResultDetailLevel level = ResultDetailLevel.SHORT;

			// TODO should we use detail level for this?
			if (srm != null) {
				final ResultDetailLevel tLev = srm.getDetailLevel();

				if (tLev != null) {
					level = tLev;
				}
			}

			// Falls back to the displayable id, so a listing needs at least one of the two ids.
			if ((mls == null) && (mlsIdDisplayable != null)) {
				mls = mlsIdDisplayable;
			}

			// When no property type came with the listing, the search's short name is used.
			result = new Listing(latitude, longitude, mls,
					mlsIdDisplayable, picture, thumbnail, popoverThumbnail,
					price, status, listed, modified, listviewLine1,
					listviewLine2, balloonLine1, balloonLine2, address,
					isActive, isOpenHouse, isPriceReduced, htmlInfo, shareUrl,
					level, position, mediaItems, agent,
					(propType == null) ? searchData.getPropType()
							.getShortName() : propType,
					retsAuthServer, actionItems);

			// Listings with neither id are dropped, and the caller lowers its running total for
			// them.
			if (mls == null) {
				Log.w(TAG, "Ignoring property with null mls and mlsIdDisplayable");
				result = null;
			}

		} catch (final Exception e) {
			// Any other exception ends this listing. It is logged with the field being read and
			// the parser offset, the parser reads on to the listing's end, and null is returned,
			// so the caller treats the listing as dropped.
			Log.e(TAG, "Exception (" + fieldName + "): " + e.getMessage()
					+ " offset: " + sourceParser.getTextOffset() + " ("
					+ sourceParser.getText() + ")", e);
			// The loop stops on the END_OBJECT whose context matches the captured array context,
			// which is the listing's own brace and not one of its nested objects, or when the
			// input ends.
			while (!(sourceParser.getCurrentToken() == JsonToken.END_OBJECT
					&& sourceParser.getParsingContext() == listingParent)
					&& sourceParser.nextToken() != null) {
				// read on to the end of this listing
			}
		}

		return result;
	}

	/**
	 * Entered on an agent's START_OBJECT and reads up to its END_OBJECT. Each key advances onto
	 * its value, and a repeated or aliased key overwrites the earlier value.
	 */
	public ListingAgent readListingAgentFromAgentListJson()
			throws java.io.IOException, JSONException {

		String id = null;
		String globalUniqueId = null;
		String agentCode = null;
		String name = null;
		String email = null;
		String phone = null;
		String lastName = null;
		String ownerTitle = null;
		String cellphone = null;
		String webAddress = null;
		String imageUrl = null;
		String linkedInUrl = null;
		String twitterUrl = null;
		String facebookUrl = null;
		String externalUrl = null;

		while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = sourceParser.getCurrentName();
			sourceParser.nextToken();

			if (fieldName.equals("code")) {
				agentCode = sourceParser.getText();
			} else if (fieldName.equals("id")) {
				id = sourceParser.getText();
			} else if (fieldName.equals("global_unique_id")) {
				globalUniqueId = sourceParser.getText();
			} else if (fieldName.equals("email")) {
				email = sourceParser.getText();
			} else if (fieldName.equals("ophone")) {
				// "ophone" fills the phone slot, while "cphone" and "phone" both fill the
				// cellphone slot.
				phone = sourceParser.getText();
			} else if (fieldName.equals("fname") || fieldName.equals("name")) {
				name = sourceParser.getText();
			} else if (fieldName.equals("cphone") || fieldName.equals("phone")) {
				cellphone = sourceParser.getText();
			} else if (fieldName.equals("facebook")) {
				facebookUrl = sourceParser.getText();
			} else if (fieldName.equals("agentimg")) {
				imageUrl = sourceParser.getText();
			} else if (fieldName.equals("lname")) {
				lastName = sourceParser.getText();
			} else if (fieldName.equals("linkedin")) {
				linkedInUrl = sourceParser.getText();
			} else if (fieldName.equals("title")) {
				ownerTitle = sourceParser.getText();
			} else if (fieldName.equals("twitter")) {
				twitterUrl = sourceParser.getText();
			} else if (fieldName.equals("website")) {
				webAddress = sourceParser.getText();
			} else if (fieldName.equals("launch_external")) {
				externalUrl = sourceParser.getText();
			} else {
				Log.d(TAG, "Unrecognized field:" + fieldName);
			}
		}

		return new ListingAgent(id, globalUniqueId, agentCode, name, email,
				phone, lastName, ownerTitle, cellphone, webAddress, imageUrl,
				linkedInUrl, twitterUrl, facebookUrl, externalUrl);
	}

	/**
	 * Entered on the element's START_OBJECT; fields that are absent stay empty strings, not null.
	 */
	private RetsSavedSearch readRetsSavedSearchFromAgentListJson()
			throws java.io.IOException, JSONException {
		String userKey = "";
		String value = "";
		while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = sourceParser.getCurrentName();
			sourceParser.nextToken();

			if (fieldName.equals("user_key")) {
				userKey = sourceParser.getText();
			} else if (fieldName.equals("value")) {
				value = sourceParser.getText();
			} else {
				Log.d(TAG, "Unrecognized field:" + fieldName);
			}
		}
		return new RetsSavedSearch(userKey, value);
	}

	/**
	 * Reads the listing's agent array and returns null for an empty one.
	 */
	public ListingAgent readListingAgentFromListingJson()
			throws java.io.IOException, JSONException {

		if (sourceParser.nextToken() != JsonToken.START_ARRAY) {
			throw new java.io.IOException(
					"Expected media item to start with an Array");
		}

		String agentCode = null;
		String name = null;
		String email = null;
		String phone = null;
		String lastName = null;
		String ownerTitle = null;
		String cellphone = null;
		String webAddress = null;
		String imageUrl = null;
		String linkedInUrl = null;
		String twitterUrl = null;
		String facebookUrl = null;
		String externalUrl = null;

		ListingAgent result = null;

		// only the first agent object of the array is read
		while (sourceParser.nextToken() != JsonToken.END_ARRAY) {
			if (result != null) {
				// Later elements are skipped whole, so the cursor still ends on the array's
				// END_ARRAY.
				sourceParser.skipChildren();
				continue;
			}

			if (sourceParser.getCurrentToken() != JsonToken.START_OBJECT) {
				throw new java.io.IOException(
						"Expected media item to start with an Array");
			}

			while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
				final String fieldName = sourceParser.getCurrentName();
				sourceParser.nextToken();

				// Both code keys set the agent code; this check is separate from the chain below,
				// so these keys also reach its final branch.
				if (fieldName.equals("agent_code") || fieldName.equals("code")) {
					agentCode = sourceParser.getText();

				}

				if (fieldName.equals("agent_email")) {
					email = sourceParser.getText();
				} else if (fieldName.equals("agent_phone")) {
					phone = sourceParser.getText();
				} else if (fieldName.equals("agent_name")) {
					name = sourceParser.getText();
				} else if (fieldName.equals("agent_cellphone")) {
					cellphone = sourceParser.getText();
				} else if (fieldName.equals("agent_facebookurl")) {
					facebookUrl = sourceParser.getText();
				} else if (fieldName.equals("agent_imageurl")) {
					imageUrl = sourceParser.getText();
				} else if (fieldName.equals("agent_lastname")) {
					lastName = sourceParser.getText();
				} else if (fieldName.equals("agent_linkedinurl")) {
					linkedInUrl = sourceParser.getText();
				} else if (fieldName.equals("agent_ownertitle")) {
					ownerTitle = sourceParser.getText();
				} else if (fieldName.equals("agent_twitterurl")) {
					twitterUrl = sourceParser.getText();
				} else if (fieldName.equals("agent_webaddress")) {
					webAddress = sourceParser.getText();
				} else if (fieldName.equals("launch_external")) {
					externalUrl = sourceParser.getText();
				} else {
					Log.d(TAG, "Unrecognized field:" + fieldName);
				}
			}

			// Agents from a listing carry empty strings for id and global unique id.
			result = new ListingAgent("", "", agentCode, name, email, phone,
					lastName, ownerTitle, cellphone, webAddress, imageUrl,
					linkedInUrl, twitterUrl, facebookUrl, externalUrl);

		}

		return result;

	}

	/**
	 * Collects the image_url of each media object in order, skipping null texts, and returns an
	 * empty list when nothing was collected.
	 */
	public List<String> readMediaItemsFromListingJson()
			throws java.io.IOException, JSONException {

		if (sourceParser.nextToken() != JsonToken.START_ARRAY) {
			throw new java.io.IOException(
					"Expected media item to start with an Array");
		}

		List<String> items = null;

		while (sourceParser.nextToken() != JsonToken.END_ARRAY) {

			if (sourceParser.getCurrentToken() != JsonToken.START_OBJECT) {
				throw new java.io.IOException(
						"Expected media item to start with an Array");
			}

			while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
				final String fieldName = sourceParser.getCurrentName();
				sourceParser.nextToken();

				if (fieldName.equals(MEDIA_ITEM_IMAGE_URL)) {

					if (items == null) {
						items = new ArrayList<String>();
					}

					final String tUrl = sourceParser.getText();
					if (tUrl != null) {
						items.add(tUrl);
					}

				} else if (fieldName.equals(MEDIA_ITEM_INDEX_URL)) {
					// index ids are ignored
				} else {
					Log.d(TAG, "Unrecognized field:" + fieldName);
				}
			}

		}

		if (items == null) {
			// The empty list from Collections cannot be modified.
			items = Collections.<String> emptyList();
		}

		return items;
	}

	/**
	 * Each element must be an object; only elements with both id and type become actions, and an
	 * empty result is returned as an unmodifiable empty list.
	 */
	public List<Action> readActionItemsFromListingJson()
			throws java.io.IOException, JSONException {

		if (sourceParser.nextToken() != JsonToken.START_ARRAY) {
			throw new java.io.IOException(
					"Expected actions item to start with an Array");
		}

		List<Action> actions = new ArrayList<Action>();

		String id = null;
		String type = null;
		HashMap<String, String> data = null;

		while (sourceParser.nextToken() != JsonToken.END_ARRAY) {
			if (sourceParser.getCurrentToken() != JsonToken.START_OBJECT) {
				throw new java.io.IOException(
						"Expected action item to start with an object");
			}
			// Reset for each element so values from the previous action do not carry over.
			id = null;
			type = null;
			data = null;

			while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
				final String fieldName = sourceParser.getCurrentName();
				sourceParser.nextToken();

				if (fieldName.equals("id")) {
					id = sourceParser.getText();
				} else if (fieldName.equals("type")) {
					type = sourceParser.getText();
				} else if (fieldName.equals("data")) {
					// The data reader is entered with the cursor already on the value.
					data = readActionDataFromActionItem();
				} else {
					Log.d(TAG, "Unrecognized field:" + fieldName);
				}
			}

			// now build the action...
			if (id != null && type != null) {

				try {
					// valueOf needs an exact match with an ActionType constant, so an unknown type
					// throws and that action is dropped.
					ActionType aType = ActionType.valueOf(type);

					Action act = new Action(id, aType, data);

					if (act != null) {
						actions.add(act);
					}

				} catch (IllegalArgumentException e) {
					// unknown action types are skipped
				}

			}
		}

		if (actions.isEmpty()) {
			actions = Collections.emptyList();
		}

		return actions;
	}

	/**
	 * A non-object value becomes a single entry under its own key, so "data":"x" gives {data=x};
	 * an object gives one entry per field with the text of its value token.
	 */
	private HashMap<String, String> readActionDataFromActionItem()
			throws IOException, JSONException {
		final HashMap<String, String> ret = new HashMap<String, String>();

		if (sourceParser.getCurrentToken() != JsonToken.START_OBJECT) {
			ret.put(sourceParser.getCurrentName(), sourceParser.getText());
		} else {
			while (sourceParser.nextToken() != JsonToken.END_OBJECT) {
				final String fieldName = sourceParser.getCurrentName();
				sourceParser.nextToken();

				ret.put(fieldName, sourceParser.getText());
			}
		}
		return ret;
	}

	/**
	 * Does nothing without a bus; otherwise logs the event's class name and posts it.
	 */
	private void postToBus(final Object object) {
		if (bus == null) {
			return;
		}

		Log.d("BUS", object.getClass().getSimpleName());
		bus.post(object);
	}

}
