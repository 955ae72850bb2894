/*
 * Holds the comparators that order Listing objects for sorting. Each one carries a SortOrder and a
 * SortType, which Jackson fills from the "order" and "type" properties through its @JsonCreator
 * constructor. The price and date comparators use the order to pick the sign of their result, the
 * age comparator ignores it, and the status comparator treats every pair as equal. When both
 * arguments are the same reference, the price, age and date comparators pass the pair to
 * MlsIdComparator.
 */
package com.obdaro.android.db.table.listings;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class ListingComparator {

	/**
	 * PRICE, LISTINGDATE and STATUS double as the type ids Jackson reads to pick a comparator
	 * class.
	 */
	public static enum SortType {
		PRICE, LISTINGDATE, STATUS, DEFAULT
	}

	/**
	 * DEFAULT is what MlsIdComparator reports; the price comparator sorts it descending and the
	 * date comparator ascending.
	 */
	public static enum SortOrder {
		ASC, DESC, DEFAULT
	}

	public static final class PriceComparator implements ListingComparatorInterface, Serializable {
		private static final long serialVersionUID = 6911617465460881678L;
		private SortOrder sortOrder;
		private SortType sortType;

		@JsonCreator
		public PriceComparator(@JsonProperty("order") SortOrder sortOrder, @JsonProperty("type") SortType sortType) {
			this.sortOrder = sortOrder;
			this.sortType = sortType;
		}

		public SortOrder getOrder() {
			return sortOrder;
		}

		public SortType getType() {
			return sortType;
		}

		public int compare(Listing object1, Listing object2) {
			int i = 0;
			if (object1 == object2){
				i=(new MlsIdComparator()).compare(object1, object2);
				return i;
			}

			int o1 = object1.getPrice();
			int o2 = object2.getPrice();

			// Any order other than ASC, including DEFAULT or null, takes the descending branch.
			// Example: prices 100 and 200 give -1 under ASC and 1 otherwise, and equal prices give
			// 0.
			if (this.sortOrder == SortOrder.ASC) {
				if (o1 != o2) {
					i = (o1 > o2) ? 1 : -1;
				} else {
					i = 0;
				}
			} else {
				if (o1 != o2) {
					i = (o1 < o2) ? 1 : -1;
				} else {
					i = 0;
				}
			}

			return i;
		}
	}

	@Deprecated
	public static final class AgeComparator implements ListingComparatorInterface, Serializable {
		private static final long serialVersionUID = 3301724069388615015L;
		private SortOrder sortOrder;
		private SortType sortType;

		@JsonCreator
		public AgeComparator(@JsonProperty("order") SortOrder sortOrder, @JsonProperty("type") SortType sortType) {
			this.sortOrder = sortOrder;
			this.sortType = sortType;
		}

		public SortOrder getOrder() {
			return sortOrder;
		}

		public SortType getType() {
			return sortType;
		}

		/**
		 * Ignores sortOrder and always puts the larger age first, so ages 5 and 3 give -1.
		 */
		public int compare(Listing object1, Listing object2) {
			if (object1 == object2){
				return (new MlsIdComparator()).compare(object1, object2);
			}

			int o1 = object1.getAge();
			int o2 = object2.getAge();
			return (o1 == o2) ? 0 : (o1 > o2) ? -1 : 1;
		}
	}

	public static final class DateComparator implements ListingComparatorInterface, Serializable {
		private static final long serialVersionUID = -9055753281537277509L;
		private SortOrder sortOrder;
		private SortType sortType;

		@JsonCreator
		public DateComparator(@JsonProperty("order") SortOrder sortOrder, @JsonProperty("type") SortType sortType) {
			this.sortOrder = sortOrder;
			this.sortType = sortType;
		}

		public SortOrder getOrder() {
			return sortOrder;
		}

		public SortType getType() {
			return sortType;
		}

		public int compare(Listing object1, Listing object2) {
			int i = 0;
			if (object1 == object2){
				i=(new MlsIdComparator()).compare(object1, object2);
				return i;
			}

			// A null listing, or one with no listing date, counts as -1, which is below any time
			// after the epoch. Such listings sort first ascending and last under DESC.
			long o1 = -1;
			long o2 = -1;

			if (object1 != null && object1.getListed() != null) {
				o1 = object1.getListed().getTime();
			}

			if (object2 != null && object2.getListed() != null) {
				o2 = object2.getListed().getTime();
			}

			// Only DESC reverses the order. Example: times 1000 and 2000 give -1 under ASC,
			// DEFAULT or null, and 1 under DESC.
			if (this.sortOrder == SortOrder.DESC) {
				if (o1 != o2) {
					i = (o1 > o2) ? -1 : 1;
				} else {
					i = 0;
				}
			} else {
				if (o1 != o2) {
					i = (o1 < o2) ? -1 : 1;
				} else {
					i = 0;
				}
			}

			return i;
		}
	}

	public static final class StatusComparator implements ListingComparatorInterface, Serializable {
		private static final long serialVersionUID = -7462191444971257020L;
		private SortOrder sortOrder;
		private SortType sortType;

		@JsonCreator
		public StatusComparator(@JsonProperty("order") SortOrder sortOrder, @JsonProperty("type") SortType sortType) {
			this.sortOrder = sortOrder;
			this.sortType = sortType;
		}

		public SortOrder getOrder() {
			return sortOrder;
		}

		public SortType getType() {
			return sortType;
		}

		/**
		 * Returns 0 for every pair, so a stable sort such as Collections.sort keeps the input
		 * order.
		 */
		public int compare(Listing object1, Listing object2) {
			return 0;
		}
	}

	public static final class MlsIdComparator implements ListingComparatorInterface, Serializable {
		private static final long serialVersionUID = 6046846192142083740L;
		private SortOrder sortOrder = SortOrder.DEFAULT;
		private SortType sortType = SortType.DEFAULT;

		public MlsIdComparator(){
		}

		// Order and type are ignored; this comparator always uses the defaults.
		@JsonCreator
		public MlsIdComparator(@JsonProperty("order") SortOrder sortOrder, @JsonProperty("type") SortType sortType) {
		}

		public SortOrder getOrder() {
			return sortOrder;
		}

		public SortType getType() {
			return sortType;
		}

		/**
		 * Compares MLS ids as strings, character by character, so "10" sorts before "9". A null
		 * MLS id on either listing throws NullPointerException.
		 */
		public int compare(Listing object1, Listing object2) {
			String o1 = object1.getMlsId();
			String o2 = object2.getMlsId();
			return (o1.compareTo(o2));
		}
	}

}
