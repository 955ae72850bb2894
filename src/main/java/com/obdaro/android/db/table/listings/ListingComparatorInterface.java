/*
 * Is the common type of the listing comparators and tells Jackson to write and read them
 * polymorphically, with the "type" property naming the concrete class.
 */
package com.obdaro.android.db.table.listings;

import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Only LISTINGDATE, PRICE and STATUS are registered, so AgeComparator and MlsIdComparator have no
 * name to be read back by.
 */
@JsonSubTypes({
    @JsonSubTypes.Type(name = "LISTINGDATE", value=ListingComparator.DateComparator.class), 
    @JsonSubTypes.Type(name = "PRICE", value=ListingComparator.PriceComparator.class), 
    @JsonSubTypes.Type(name = "STATUS", value=ListingComparator.StatusComparator.class)
})
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type")
public interface ListingComparatorInterface extends Comparator<Listing> {

	// These keys match the property names in each comparator's @JsonCreator constructor.
	public static final String ORDER_KEY = "order";
	public static final String TYPE_KEY = "type";

	@JsonProperty(ORDER_KEY)
	public ListingComparator.SortOrder getOrder();

	@JsonProperty(TYPE_KEY)
	public ListingComparator.SortType getType();
}
