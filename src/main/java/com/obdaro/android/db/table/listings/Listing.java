/*
 * A listing record stored by ORMLite in the listing_journal table, with the MLS key as primary
 * key. Only fields carrying @DatabaseField are persisted, so address, agent, media, actions, share
 * URL and age keep their default null or 0 when a row is loaded. Two constructors fill every
 * field, one of them first building a PropertyType from a plain name. copy and set duplicate or
 * overwrite all fields. Display helpers derive map and list text, falling back to price and MLS id
 * when the balloon lines are blank, and strip markup from addresses. Equality combines a
 * case-insensitive MLS comparison with a property-type match, and hashCode folds case the same
 * way.
 */
package com.obdaro.android.db.table.listings;

import com.obdaro.android.data.search.listings.Action;
import com.obdaro.android.data.search.listings.DefaultKeySearchData;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;
import com.obdaro.android.util.compat.DecimalFormat;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

/**
 * daoClass names the DAO that ORMLite creates for this table. ORMLite builds rows through the
 * public no-argument constructor and then fills in the annotated fields.
 */
@DatabaseTable( tableName = "listing_journal", daoClass = ListingJournalEntryDaoImpl.class )
public class Listing implements Serializable {
  /**
   * Sentinel for an unknown coordinate. isValidLatLong treats it as invalid, and exactly 0 as
   * well.
   */
  public static final double INVALID_LAT_LNG = -9999d;

  /**
   * Returns false if either coordinate equals the sentinel or exactly 0, or lies outside -90..90
   * latitude or -180..180 longitude. Example: lat 44.9, lng -93.1 passes, while lat 0, lng 10
   * fails the zero check even though both values are in range. A null listing throws
   * NullPointerException.
   */
  public static final boolean isValidLatLong(Listing listing) {
    final double[] INVALIDS = { INVALID_LAT_LNG, 0 };
    double lat = listing.getLatitude( );
    double lng = listing.getLongitude( );
    for ( double invalid : INVALIDS ) {
      if ( lat == invalid || lng == invalid ) {
        return false;
      }
    }
    if ( lat > 90 || lat < -90 || lng > 180 || lng < -180 ) {
      return false;
    }
    return true;
  }

  private static final long serialVersionUID = 168403630211987516L;

  @DatabaseField ( columnName = LATITUDE_FIELD_NAME )
  private double latitude;

  @DatabaseField( columnName = "lng" )
  private double longitude;

  /**
   * id = true makes the MLS key the table's primary key, so saving another listing with the same
   * exact string targets the same row. equals and hashCode also rest on this field, and hashCode
   * needs it non-null.
   */
  @DatabaseField( columnName = MLS_FIELD_NAME, id = true )
  private String mls;

  /**
   * The display form of the MLS id, kept separate from the key in mls. It is returned by getMlsId
   * and used by getDisplayableMls and toString.
   */
  @DatabaseField( columnName = "mlsDisplayable" )
  private String mlsIdDisplayable;

  @DatabaseField( columnName = "picture" )
  private String picture;

  @DatabaseField( columnName = "thumbnail" )
  private String thumbnail;

  @DatabaseField( columnName = "popover_thumbnail" )
  private String balloonThumbnail;
  
  public static final String IS_ACTIVE_FIELD_NAME = "doapp_is_active";
  public static final String MLS_FIELD_NAME = "mls";
  public static final String MEDIA_FIELD_NAME = "media";
  
  public static final String ADDRESS_FIELD_NAME = "address";
  public static final String AGENT_FIELD_NAME = "agent";
  public static final String BALLOON_LINE1_FIELD_NAME = "popover_desc1";
  public static final String BALLOON_LINE2_FIELD_NAME = "popover_desc2";
  public static final String BALLOON_THUMBNAIL_FIELD_NAME = "popover_thumbnail_android";
  public static final String INFO_FIELD_NAME = "info";
  public static final String INFO_OBJECT_FIELD_NAME = "info_obj";
  public static final String LATITUDE_FIELD_NAME = "lat";
  public static final String LONGITUDE_FIELD_NAME = "long";

  public static final String MODIFIED_DATE_FIELD_NAME = "modified";
  public static final String LISTED_DATE_FIELD_NAME = "listed";

  public static final String OPEN_HOUSE_FIELD_NAME = "doapp_has_openhouse";
  public static final String PICTURE_FIELD_NAME = "pic";
  public static final String PRICE_REDUCED_FIELD_NAME = "doapp_price_reduced";
  public static final String PRICE_FIELD_NAME = "price";
  public static final String PROPERTY_TYPE_FIELD_NAME = "doapp_propType";
  
  public static final String LISTVIEW_LINE1_FIELD_NAME = "shortdesc";
  public static final String LISTVIEW_LINE2_FIELD_NAME = "shortdesc2";
  
  public static final String STATUS_FIELD_NAME = "Status";
  public static final String THUMBNAIL_FIELD_NAME = "thumbnail";
  
  public static final String SHARE_URL_FIELD_NAME = "listing_url";
  public static final String HTML_INFO_FIELD_NAME = "jsonHTML";
  public static final String RETS_AUTH_SERVER_FIELD_NAME = "retsAuthKey";
  public static final String MLS_ID_DISPLAYABLE_NAME = "mlsIdDisplayable";
  
  /**
   * Patterns for the display methods. getDisplayablePriceForMap applies the K, M and B patterns
   * after dividing the price by 1000, 1e6 and 1e9 respectively.
   */
  private static final String MLS_FMT = "MLS# %s";
  private static final String PRICE_FMT = "$###,###,###";
  private static final String PRICE_K_FMT = "$###K";
  private static final String PRICE_M_FMT = "$###.#M";
  private static final String PRICE_B_FMT = "$###.#B";

  @DatabaseField( columnName = "status" )
  private String status;

  @DatabaseField( columnName = "desc1" )
  private String shortDescription;

  @DatabaseField( columnName = "desc2" )
  private String shortDescription2;

  @DatabaseField( columnName = "popover_desc1" )
  private String balloonLine1;

  @DatabaseField( columnName = "popover_desc2" )
  private String balloonLine2;

  @DatabaseField( columnName = INFO_FIELD_NAME )
  private String info;

  @DatabaseField( columnName = "level" )
  private SearchData.ResultDetailLevel level;

  private int age;
  private List< String > mediaItems;

  private String address;

  @DatabaseField( columnName = "priceReduced" )
  private boolean isPriceReduced;

  @DatabaseField( columnName = "openHouse" )
  private boolean isOpenHouse;

  /**
   * Holds the constructor's active flag; isActive and isShortDetailActiveFlagSet both read it.
   */
  @DatabaseField(columnName="isShortDetailActiveFlagSet")
  private boolean isShortDetailActiveFlagSet;

  @DatabaseField(columnName="price")
  private int price;

  /**
   * DataType.SERIALIZABLE stores the PropertyType as serialized bytes, so ORMLite can save it only
   * if that class is Serializable.
   */
  @DatabaseField( columnName = "propertyType",
                  dataType = DataType.SERIALIZABLE )
  private PropertyType type;

  @DatabaseField( columnName = "dateModified")
  private Date modified;

  @DatabaseField( columnName = "dateListed")
  private Date listed;

  private ListingAgent agent;

  private List<Action> actions;

  private String shareUrl;

  @DatabaseField( columnName = "retsAuthServer" )
  private String retsAuthServer;
  
  /**
   * Selectors for getEditListingUrl: 0 asks for the edit URL and 1 for the success expression; any
   * other value yields null.
   */
  public static final int URL_TYPE_EDIT_LISTING_URL = 0;
  public static final int URL_TYPE_EDIT_LISTING_SUCCESS_URL_EXPR = 1;


    /**
     * Builds the property type from the given type name.
     */
    public
    Listing(
        double latitude,
        double longitude,
        String mls,
        String iMlsIdDisplayable,
        String picture,
        String thumbnail,
        String popoverThumbnail,
        int price,
        String status,
        Date listed,
        Date modified,

        String shortDescription,
        String shortDescription2,
        String balloonLine1,
        String balloonLine2,
        String address,

        boolean iIsActive,
        boolean iIsOpenHouse,
        boolean iIsPriceReduced,

        String info,
        String shareUrl,

        SearchData.ResultDetailLevel level,
        int age,
        List< String > mediaItems,
        ListingAgent agent,
        
        String type,
        String iRetsAuthServer,
        List< Action > actions ) {
      // Wraps the name in a new PropertyType, passing it in three argument positions with "All"
      // and null in the other two. It then delegates, so both constructors store the same set of
      // fields.
      this( latitude,
            longitude,
            mls, iMlsIdDisplayable,
            picture,
            thumbnail,
            popoverThumbnail,
            price,
            status,
            listed,
            modified,
            shortDescription,
            shortDescription2,
            balloonLine1,
            balloonLine2,
            address,
            iIsActive,
            iIsOpenHouse,
            iIsPriceReduced,
            info,
            shareUrl,
            level,
            age,
            mediaItems,
            agent,
            new PropertyType( type, type, "All", null, type ),
            iRetsAuthServer,
            actions );
    }

    public Listing(
        double latitude,
        double longitude,
        String mls,
        String iMlsIdDisplayable,
        String picture,
        String thumbnail,
        String popoverThumbnail,
        int price,
        String status,
        Date listed,
        Date modified,
        String shortDescription,
        String shortDescription2,
        String balloonLine1,
        String balloonLine2,
        String address,
        boolean iIsActive,
        boolean iIsOpenHouse,
        boolean iIsPriceReduced,
        String info,
        String shareUrl,

        SearchData.ResultDetailLevel level,
        int age,
        List< String > mediaItems,
        ListingAgent agent,
        
        PropertyType type,
        String iRetsAuthServer,
        List< Action > actions ) {

      // Fields are assigned directly. The lists, agent, dates and PropertyType are kept by
      // reference, so later changes to those objects show through this listing.
      this.latitude = latitude;
      this.longitude = longitude;
      this.mls = mls;
      this.mlsIdDisplayable = iMlsIdDisplayable;
      this.picture = picture;
      this.thumbnail = thumbnail;
      this.balloonThumbnail = popoverThumbnail;
      this.price = price;

      this.status = status;
      this.shortDescription = shortDescription;
      this.shortDescription2 = shortDescription2;
      this.balloonLine1 = balloonLine1;
      this.balloonLine2 = balloonLine2;
      this.info = info;

      this.level = level;
      this.age = age;
      this.mediaItems = mediaItems;
      this.agent = agent;
      this.address = address;
      
      // The iIsActive parameter is stored under the short-detail flag name.
      this.isShortDetailActiveFlagSet = iIsActive;
      this.isOpenHouse = iIsOpenHouse;
      this.isPriceReduced = iIsPriceReduced;
      
      this.modified = modified;
      this.listed = listed;

      this.type = type;
      this.actions = actions;
      this.shareUrl = shareUrl;
      
      this.retsAuthServer = iRetsAuthServer;
      
    }
    
    /**
     * returns a copy of this listing with the agent replaced
     * 
     * @param agent
     */
    public Listing copy(ListingAgent agent) {
      // Goes through the PropertyType constructor, so the type, lists and dates are shared with
      // this listing rather than rebuilt; only the agent differs.
      return new Listing( latitude, longitude, mls, mlsIdDisplayable, picture, thumbnail, balloonThumbnail, price, status, 
          listed, modified, 
          shortDescription, shortDescription2, balloonLine1, balloonLine2, address, isShortDetailActiveFlagSet, isOpenHouse, 
          isPriceReduced, info, shareUrl, 
          level, age, mediaItems, agent, type, retsAuthServer, actions);      
    }
    
    /**
     * Overwrites every field with other's values, including the MLS primary key. This object
     * thereby takes on other's identity for equals, hashCode and its database row. Because
     * hashCode can change, call it only while the object is not held in a hash-based collection. A
     * null other throws NullPointerException.
     */
    public void set(Listing other) {
      this.latitude = other.latitude;
      this.longitude = other.longitude;
      this.mls = other.mls;
      this.mlsIdDisplayable = other.mlsIdDisplayable;
      this.picture = other.picture;
      this.thumbnail = other.thumbnail;
      this.balloonThumbnail = other.balloonThumbnail;
      this.price = other.price;
      this.status = other.status;
      this.shortDescription = other.shortDescription;
      this.shortDescription2 = other.shortDescription2;
      this.balloonLine1 = other.balloonLine1;
      this.balloonLine2 = other.balloonLine2;
      this.info = other.info;
      this.shareUrl = other.shareUrl;
      this.address = other.address;
      this.isShortDetailActiveFlagSet = other.isShortDetailActiveFlagSet;
      this.isOpenHouse = other.isOpenHouse;
      this.isPriceReduced = other.isPriceReduced;
      this.listed = other.listed;
      this.modified = other.modified;
      this.level = other.level;
      this.agent = other.agent;
      this.mediaItems = other.mediaItems;
      this.age = other.age;
      this.type = other.type;
      this.actions = other.actions;
      this.retsAuthServer = other.retsAuthServer;
    }
    
    public Date getListed() {
      return listed;
    }
    
    public Date getModified() {
      return modified;
    }
    
    public List<String> getMediaItems() {
      return mediaItems;
    }

    public String getAddress() {
      return address;
    }

    public ListingAgent getListingAgent() {
      return agent;
    }
    
    public SearchData.ResultDetailLevel getDetailLevel() {
      return level;
    }

    public Listing() {}

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getAge() {
      return age;
    }

    /**
     * Builds a new DefaultKeySearchData on every call from the MLS key and property type, with
     * null as the third argument.
     */
    public KeySearchData getUniqueId() {
        return new DefaultKeySearchData( mls, type, null );
    }

    /**
     * Returns the displayable id, not the primary key held in mls.
     */
    public String getMlsId() {
      return mlsIdDisplayable;
    }

    public String getPicture() {
        return picture;
    }

    public String getThumbnail() {
        return thumbnail;
    }
    
    public String getBalloonThumbnail() {
        return balloonThumbnail;
    }
    
    public int getPrice() {
      return price;
    }

    public String getRetsAuthServer() {
      return retsAuthServer;
    }

    public PropertyType getPropertyType(){
      return type;
    }
    
    public String getStatus() {
        return status;
    }
    
    public String getInfo() {
      return info;
    }
    
    public String getShareUrl() {
      return shareUrl;
    }
    
    /**
     * Scans actions in order and uses only the first one whose type is EDIT_LISTING_DATA, reading
     * its data map as Strings. For URL_TYPE_EDIT_LISTING_URL the "url" entry wins and "data" is
     * the fallback; for the success selector the "success" entry is returned. No matching action,
     * or an unknown urlType, gives null. actions must be non-null, and a non-String value under
     * one of those keys throws ClassCastException.
     */
    public String getEditListingUrl(int urlType) {
      String editListingUrlOrSuccessUrl = null;
      for (final Action action : getActions()) {
        if (Action.ActionType.EDIT_LISTING_DATA.equals(action.getType())) {
          switch(urlType) {
            case URL_TYPE_EDIT_LISTING_URL:
              String urlFromData = (String) action.getData().get("url");
              String url = (String) action.getData().get("data");
              editListingUrlOrSuccessUrl = (urlFromData != null) ? urlFromData : url;
              break;
            case URL_TYPE_EDIT_LISTING_SUCCESS_URL_EXPR:
              editListingUrlOrSuccessUrl = (String) action.getData().get("success");
              break;
          }
          // Stops at the first matching action even when the chosen entry is null.
          break;
        }
      }
      return editListingUrlOrSuccessUrl;
    }
    
    public List<Action> getActions() {
      return actions;
    }

    public boolean isShortDetailActiveFlagSet() {
      return this.isShortDetailActiveFlagSet;
    }
    
    /**
     * @return whether the listing is flagged as active
     */
    public boolean isActive() {
      return isShortDetailActiveFlagSet();
    }

    public boolean isOpenHouse() {
      return isOpenHouse;
    }
    
    public boolean isPriceReduced() {
      return isPriceReduced;
    }

    /**
     * Uses the stored text when it is non-empty; otherwise builds "price | MLS# id". Example: with
     * an empty balloonLine1 and mlsIdDisplayable "A12", the result is the whole-dollar price
     * followed by " | MLS# A12".
     */
    public String getBalloonLine1() {
      return ((this.balloonLine1 != null && this.balloonLine1.length() > 0) ? this.balloonLine1 : ( getDisplayablePrice() + " | " + getDisplayableMls() ));
    }

    public String getBalloonLine2() {
      return ((this.balloonLine2 != null && this.balloonLine2.length() > 0) ? this.balloonLine2 : getListViewLine1());
    }
    
    public String getListViewLine1() {
        return this.shortDescription;
    }
    
    public String getListViewLine2() {
        return this.shortDescription2;
    }
    
    /**
     * Formats the full price with the grouped whole-dollar pattern, creating a new formatter on
     * every call.
     */
    public String getDisplayablePrice() {
        DecimalFormat df = new DecimalFormat( PRICE_FMT );
        return df.format( this.price );
    }
    
    public String getDisplayablePriceForMap() {
       DecimalFormat df;
       double dPrice = this.price;
        
       // Thresholds are checked from largest down. Since price is an int, the billions branch
       // covers only 1,000,000,000 up to Integer.MAX_VALUE. Example: 1,250,000 becomes 1.25 and
       // uses the one-decimal M pattern. 999, and any negative price, use the plain pattern
       // undivided.
       if ( this.price >= 1000000000 ) {
          df = new DecimalFormat( PRICE_B_FMT );
          dPrice /= 1.0E9d;
       }
       else if ( this.price >= 1000000 ) {
          df = new DecimalFormat( PRICE_M_FMT );
          dPrice /= 1.0E6d;
       }
       else if ( this.price >= 1000 ) {
          df = new DecimalFormat( PRICE_K_FMT );
          dPrice /= 1000d;
       }
       else {
          df = new DecimalFormat( PRICE_FMT );
       }
       
       // Half-up rounding governs the digits each pattern drops. A value exactly halfway, such as
       // 1.25 under the one-decimal M pattern, rounds away from zero rather than to the even
       // digit.
       df.setRoundingMode( RoundingMode.HALF_UP );
       return df.format( dPrice );
    }

    /**
     * A null displayable id yields "MLS# null".
     */
    public String getDisplayableMls() {
        return String.format( MLS_FMT, mlsIdDisplayable);
    }

    public String getPlainAddress() {
      // A null address returns null here, whereas getMultilineAddress returns an empty string.
      String tAddr = null;

      if ( this.address != null ) {
        // "<br>" is replaced first, so line breaks become spaces before the non-greedy pattern
        // removes every other tag. In the other order the breaks would vanish with no separator.
        // Example: "12 Elm St<br><b>Town</b>" becomes "12 Elm St Town". Only a lowercase "<br>" is
        // matched; "<br/>" is removed outright.
        tAddr = this.address.replaceAll( "<br>", " " )
                            .replaceAll( "<.*?>", "" );
      }

      return tAddr;
    }

    public String getMultilineAddress() {
      String tAddr = "";

      if ( this.address != null ) {
        // Same two steps as getPlainAddress, but breaks become newlines. Example: "12 Elm
        // St<br>Town" becomes two lines.
        tAddr = this.address.replaceAll( "<br>", "\n" )
                            .replaceAll( "<.*?>", "" );
      }

      return tAddr;
    }

    public PropertyType getType() {
        return this.type;
    }
    
    /**
     * A null type on either side matches any type; otherwise the types must be equal. The MLS keys
     * must also match, ignoring case, and other.mls must be non-null.
     */
    @Override
    public boolean equals( Object obj ) {
        boolean result = false;
        
        if ( obj instanceof Listing ) {
            final Listing other = (Listing) obj;

            if ( ( other.type == null || this.type == null 
                    || other.type.equals( this.type ) )
                  && other.mls.equalsIgnoreCase( this.mls ) ) {
              result = true;
            }
        }
        
        return result;
    }
  
    /**
     * The type is left out of the hash, so listings that are equal through a null type still hash
     * alike. Example: "ab7" and "AB7" give the same hash.
     */
    @Override
    public int hashCode() {
        // mls must be non-null. Each char is folded the way equalsIgnoreCase compares it.
        int h = 0;
        for ( int i = 0; i < mls.length(); i++ ) {
          h = 31 * h + Character.toLowerCase( Character.toUpperCase( mls.charAt( i ) ) );
        }
        return h;
    }
  
    @Override
    public String toString() {
      // Produces "address (mlsId)" on one line and "$price, status" on the next. The address is
      // raw and may include markup, and the price is unformatted, e.g. "$350000, Sold".
      final StringBuilder buf = new StringBuilder();

      buf.append( address )
         .append( " (" ).append( mlsIdDisplayable ).append( ")\n" );
      buf.append( "$" ).append( price ).append( ", " ).append( status );
  
      return buf.toString();
    }
}
