/*
 * Keeps an in-memory collection of listings indexed four ways: by unique id, by exact
 * latitude/longitude pair, in insertion order, and by the position the server reported. add and
 * remove keep these structures in step under the object's lock. sort rebuilds the server-ordered
 * list from the TreeMap of positions, so getServerSortedListings follows ascending server index.
 * Position -1 marks a listing with no server slot. remove(listing, false) and poll drop a listing
 * from the id, order and set views but leave its server position in place.
 */
package com.obdaro.android.data;

import android.util.Pair;

import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.db.table.listings.ListingComparator;
import com.obdaro.android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MagicListingDataStore implements Iterable<Listing> {

	public static final String TAG = MagicListingDataStore.class.getSimpleName();

	private static final int CACHE_SIZE_IN_SCREENS = 9;
	/**
	 * Nine screens' worth of results: SearchData.RETURN_RESULT_COUNT times CACHE_SIZE_IN_SCREENS.
	 */
	public static final int MAX_CACHE_SIZE = SearchData.RETURN_RESULT_COUNT * CACHE_SIZE_IN_SCREENS;

	/**
	 * Keyed by unique id; add overwrites, so at most one listing per id is held here.
	 */
	private final Map<KeySearchData, Listing> lookupId = new HashMap<KeySearchData, Listing>();
	/**
	 * Only listings passing Listing.isValidLatLong are added, and listings whose coordinates are
	 * exactly equal share one bucket.
	 */
	private final Map<Pair<Double, Double>, Set<Listing>> lookupLatLng = new HashMap<Pair<Double, Double>, Set<Listing>>();
	/**
	 * New ids append, a replaced id keeps its old position, and poll takes from the front.
	 */
	private final List<Listing> list = new LinkedList<Listing>();
	private final Set<Listing> set = new HashSet<Listing>();

	private Comparator<Listing> comparator = new ListingComparator.MlsIdComparator();

	//data store synchronized to server results
	private final TreeMap<Integer, Listing> serverIndexMap = new TreeMap<Integer, Listing>();
	/**
	 * Rebuilt by sort from serverIndexMap in ascending key order, skipping key -1, so direct edits
	 * are lost on the next sort.
	 */
	private final List<Listing> serverSortedList = new LinkedList<Listing>();

	
	
	public MagicListingDataStore () {
		super();
	}

	@Override
	public synchronized Iterator<Listing> iterator() {
		return list.iterator();
	}

	public synchronized List<Listing> getListings() {
		sort();
		// Read-only, but it is a view of the live list, so later adds and removes show through it.
		return Collections.unmodifiableList(list);
	}

	public synchronized List<Listing> getServerSortedListings() {
		sort();
		return Collections.unmodifiableList(serverSortedList);
	}

	public synchronized void clear() {
		lookupId.clear();
		lookupLatLng.clear();
		serverIndexMap.clear();
		serverSortedList.clear();
		list.clear();
		set.clear();
	}

	public synchronized void setComparator(Comparator<Listing> comparator) {
		this.comparator = comparator;
		sort();
	}

	public synchronized Comparator<Listing> getComparator() {
		return comparator;
	}

	public synchronized void pruneInvalidLatLng() {
		Set<Listing> remove = new HashSet<Listing>();
		// Invalid listings are gathered first and removed afterwards, because removing from set
		// inside this loop would break the iteration.
		for (Listing listing : set) {
			if (!Listing.isValidLatLong(listing)) {
				remove.add(listing);
			}
		}
		for (Listing listing : remove) {
			remove(listing, false);
		}
	}

	/**
	 * Hands out the live entry set without taking the lock.
	 */
	public Iterable<? extends Map.Entry<Pair<Double, Double>, Set<Listing>>> getLookupLatLngEntrySet() {
		return lookupLatLng.entrySet();
	}

	public synchronized void add(int index, Listing listing) {
		if (listing == null) {
			return;
		}

		//find old listing
		Listing oldListing = lookupId.get(listing.getUniqueId());

		//always overwrite
		lookupId.put(listing.getUniqueId(), listing);
		putLookupLatLng(listing);

		set.add(listing);
		if (oldListing != null) {
			// Replacing in place keeps the old entry's insertion position.
			list.set(list.indexOf(oldListing), listing);
		} else {
			list.add(listing);
		}

		//sync to server results
		serverIndexMap.put(index, listing);
		// A -1 position is still recorded in serverIndexMap above, which hasNonIndexedListings
		// checks, but it never enters the ordered list.
		if (index != -1) {
			serverSortedList.add(listing);
		}

		// Example: add(3, A) then add(1, B) leaves serverIndexMap {1=B, 3=A}, and this rebuild
		// yields [B, A].
		sort(); //update server sorted collection
	}

	public synchronized void remove(Listing listing, boolean removeServerIndex) {

		if (listing == null) {
			return;
		}

		int index = getServerIndex(listing);

		//handle regular indexing
		lookupId.remove(listing.getUniqueId());
		list.remove(listing);
		set.remove(listing);

		if (removeServerIndex) {
			//sync to server results
			serverIndexMap.remove(getServerIndex(listing));
			serverSortedList.remove(listing);
		}

		//remove from sorted LatLng
		Pair<Double, Double> key = createLatLngLookupKey(listing); //TODO this needs to always go something into the map in order to track updates
		// Only the listing leaves its coordinate bucket; the key stays in the map even when the
		// bucket empties.
		Set<Listing> lookupListings = lookupLatLng.get(key);
		if (lookupListings != null) {
			lookupListings.remove(listing);
		}
		lookupLatLng.put(key, lookupListings);
	}

	public synchronized void remove(int index) {
		Listing listing = serverIndexMap.get(index);

		if (listing != null) {
			remove(listing, true);
		}
	}

	public synchronized int getServerIndex(Listing listing) {
		// Scans in ascending key order; the first key whose value equals the listing wins, and -1
		// means either absent or stored under -1.
		for (Map.Entry<Integer, Listing> cursor : serverIndexMap.entrySet()) {
			if (cursor.getValue().equals(listing)) {
				return cursor.getKey();
			}
		}

		return -1;
	}
	
	public synchronized boolean hasNonIndexedListings() {
		// Example: after pruneInvalidLatLng or poll, the list shrinks while those listings keep
		// their server slots, so the counts can differ.
		return serverIndexMap.containsKey(-1) || list.size() != serverSortedList.size();
	}
	
	public synchronized Pair<Integer, Integer> getServerIndexRange() {
		// TreeMap.firstKey throws NoSuchElementException when no server entries exist; -1 comes
		// first if present.
		return new Pair<Integer, Integer>(serverIndexMap.firstKey(), serverIndexMap.lastKey());
	}

	//TODO should we expose more w/ proper encapsulation?
	public Listing get(KeySearchData mlsKey) {
		// This and the contains and size methods read without the lock.
		return (lookupId.get(mlsKey));
	}

	public boolean contains(Listing listing) {
		return (set.contains(listing));
	}

	public boolean contains(KeySearchData mlsKey) {
		return (lookupId.containsKey(mlsKey));
	}

	/**
	 * TreeMap keys come out ascending; an entry under -1 has no server position and is skipped.
	 */
	public synchronized void sort() {
		serverSortedList.clear();

		for (int i : serverIndexMap.keySet()) {
			if (i != -1) {
				serverSortedList.add(serverIndexMap.get(i));
			}
		}
	}

	public int size() {
		return set.size();
	}

	public synchronized void poll() {
		// Evicts the oldest entry in insertion order; on an empty store LinkedList.get(0) throws
		// IndexOutOfBoundsException.
		Listing l = list.get(0);
		remove(l, false);

		sort();
	}

	public void print() {
		StringBuffer sb = new StringBuffer();
		StringBuffer lookupSb = new StringBuffer();
		sb.append("size: ").append(list.size()).append("\n");

		Iterator<Listing> iterator = list.iterator();
		while (iterator.hasNext()) {
			Listing item = iterator.next();
			sb.append(" - ").append(item.getUniqueId().getMlsKey()).append(" (").append(item.getDetailLevel().isFull() ? "FULL"
					: "SHORT").append(")").append("\n");
		}
		Iterator<KeySearchData> keyIterator = lookupId.keySet().iterator();
		while (keyIterator.hasNext()) {
			KeySearchData key = keyIterator.next();
			lookupSb.append(" - ").append(key.getMlsKey()).append("-").append(key.getPropertyType()).append("\n");
		}

		Log.wtf(TAG, sb.toString());
		Log.wtf(TAG, "Lookup by ID");
		Log.wtf(TAG, lookupSb.toString());
	}

	private void putLookupLatLng(Listing listing) {
		if (!Listing.isValidLatLong(listing)) {
			return;
		}

		Pair<Double, Double> key = createLatLngLookupKey(listing);
		Set<Listing> listingSet = lookupLatLng.get(key);

		if (listingSet == null) {
			listingSet = new HashSet<Listing>();
		}

		// HashSet.add keeps an equal existing element, so the old instance is removed first to
		// make the bucket hold the newest object.
		if (listingSet.contains(listing)) {
			listingSet.remove(listing);
		}

		listingSet.add(listing);

		lookupLatLng.put(key, listingSet);
	}

	private Pair<Double, Double> createLatLngLookupKey(Listing listing) {
		return new Pair<Double, Double>(listing.getLatitude(), listing.getLongitude());
	}
}
