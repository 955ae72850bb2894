/*
 * Turns a JSON static file into location chip filters and hands them to the FiltersManager held by
 * AppState. The file is read as a list of groups, and each group adds one ChipFilter per entry in
 * its values list. Every chip in a group is tagged with that group's first filter_id and its type.
 * On low-RAM devices, groups that would reach the legacy chip limit are left out. An error or an
 * ignored file is only logged and changes no state.
 */
package com.obdaro.android.util.static_file;

import com.obdaro.android.AppState;
import com.obdaro.android.data.search.listings.filters.ChipFilter;
import com.obdaro.android.publishers.FiltersManager;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.compat.CompatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.codehaus.jackson.map.ObjectMapper;

public class ChipFiltersStaticParser implements StaticFileParser {
	private static final String TAG = ChipFiltersStaticParser.class
			.getSimpleName();
	private static final String RESOURCE_NAME = "lookup_json";
	/**
	 * Threshold compared with totalDeviceRamInKB; only devices below it are subject to the legacy
	 * chip limit.
	 */
	private static final int MIN_RAM = 512000;

	private AppState state;

	public ChipFiltersStaticParser(AppState iAppState) {
		state = iAppState;
	}

	@Override
	public String getBasename() {
		return RESOURCE_NAME;
	}

	@Override
	public boolean staticFileAvailable(File staticFile, boolean fetched)
			throws Exception {
		final int maxLegacyChips = state.getExtList().getLegacyDeviceChipLimit();
		final int deviceRam = CompatUtils.totalDeviceRamInKB();

		final ObjectMapper mapper = new ObjectMapper();
		final ArrayList filterGroupList = mapper.readValue(staticFile,
				ArrayList.class);

		final ArrayList<ChipFilter> chipFilterList = new ArrayList<ChipFilter>();

		for (Object obj : filterGroupList) {
			final LinkedHashMap filterGroup = (LinkedHashMap) obj;
			final String filterId = (String) ((ArrayList) filterGroup
					.get("filter_id")).get(0);
			final String filterType = (String) filterGroup.get("type");
			final ArrayList values = (ArrayList) filterGroup.get("values");

			// A whole group is skipped when adding it would reach the limit, but later, smaller
			// groups can still fit: with a limit of 10 and 6 chips kept, a group of 4 is skipped
			// (6+4>=10) while a following group of 3 is added.
			if (deviceRam < MIN_RAM
					&& chipFilterList.size() + values.size() >= maxLegacyChips) {
				continue;
			}

			Log.d(TAG, "Adding " + values.size() + " chips");
			for (Object value : values) {
				final ChipFilter chipFilter = new ChipFilter(filterId,
						filterType, (String) value, ChipFilter.ChipType.LOCATION_FILTER);
				chipFilterList.add(chipFilter);
			}
		}

		Log.d(TAG, "There are " + chipFilterList.size() + " total chips");
		// Sorting uses ChipFilter's own ordering, so the published list no longer follows file
		// order.
		Collections.sort(chipFilterList);
		final FiltersManager fm = state.getFiltersManager();
		if (fm != null) {
			fm.setAllChipFilters(chipFilterList);
			// Success requires both a manager and a non-empty list after setting it; a file that
			// yields no chips, or a null manager, returns false.
			if (!fm.getAllChipFilters().isEmpty())
				return true;
		}
		return false;
	}

	@Override
	public void staticFileError() throws Exception {
		Log.e(TAG, "Failed to get location lookup filters from static file.");
	}

	@Override
	public void staticFileIgnored() throws Exception {
		Log.w(TAG, "Ignoring lookup filters static file.");
		// An ignored file is reported through the error path, so both cases log an error.
		staticFileError();
	}
}
