/*
 * Carries a search response's metadata: status, message, returned and total counts, listing type,
 * detail level, overload count and threshold. Each public string constant is a key name that
 * pairs, by its own name, with one of these fields.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.search.listings.SearchData;

import java.io.Serializable;

public class SearchResultDescription implements Serializable {
    public static final String SEARCH_STATUS = "status";
    public static final String SEARCH_MESSAGE = "msg";
    public static final String SEARCH_RESULT_COUNT = "returned";
    public static final String SEARCH_LISTING_TYPE = "listing_type";
    public static final String SEARCH_DETAIL_LEVEL = "return_level";
    public static final String SEARCH_OVERRIDE_COUNT = "overloadcount";
    public static final String SEARCH_THRESHOLD = "threshold";
    public static final String SEARCH_RESUT_TOTAL = "total";

    private static final long serialVersionUID = -8189597503149752478L;

    private String status;
    private String message;
    private int resultCount;
    private int totalResults;
    private String listingType;
    private SearchData.ResultDetailLevel detailLevel;
    private int overloadCount;
    private int threshold;

    /**
     * Watch the argument order: the returned count comes before the total, and overloadCount
     * before threshold. These are plain ints, so a swapped pair still compiles.
     */
    public SearchResultDescription(final String status, final String message, final int returnedResults, final int totalResults, final String listingType, final SearchData.ResultDetailLevel detailLevel, final int overloadCount, final int threshold) {
        this.status = status;
        this.message = message;
        this.resultCount = returnedResults;
        this.totalResults = totalResults;
        this.listingType = listingType;
        this.detailLevel = detailLevel;
        this.overloadCount = overloadCount;
        this.threshold = threshold;
    }

    /**
     * Leaves every field at its default: the strings and detail level are null, the counts are
     * zero, and didHitThreshold returns false.
     */
    public SearchResultDescription() {
        super();
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getReturnedCount() {
        return resultCount;
    }

    public int getTotalCount() {
        return totalResults;
    }

    public String getListingType() {
        return listingType;
    }

    public SearchData.ResultDetailLevel getDetailLevel() {
        return detailLevel;
    }

    public int getOverrideCount() {
        return overloadCount;
    }

    public int getThreshold() {
        return threshold;
    }

    /**
     * True only when both the overload count and the threshold are nonzero. For example,
     * overloadCount 5 with threshold 0 gives false, and a negative value counts as nonzero.
     */
    public boolean didHitThreshold() {
        return overloadCount != 0 && threshold != 0;
    }

}
