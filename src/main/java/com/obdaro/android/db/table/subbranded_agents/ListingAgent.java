/*
 * Holds one agent's identity and contact details as a serializable ORMLite row, keyed on the agent
 * code column. Static helpers tag seven raw contact strings with a ContactItemType, put them in
 * one fixed ranking (cell phone, phone, email, web, LinkedIn, Twitter, Facebook), and then either
 * return the first non-empty entry or count the non-empty ones. The instance methods pass the
 * object's own fields through those same helpers, so the ranking is defined in one place. toString
 * writes the fields as quoted key/value text using the short key constants, and agents sort by
 * name ignoring case.
 */
package com.obdaro.android.db.table.subbranded_agents;

import android.util.Pair;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(daoClass = BrandedAgentJournalEntryDaoImpl.class, tableName = "brandedagent_journal")
public class ListingAgent implements Serializable, Comparable<ListingAgent> {
    /**
     * Serialized instances are matched against this value when they are read back, so changing it
     * makes earlier serialized agents unreadable.
     */
    private static final long serialVersionUID = -5109880727851596641L;
    /**
     * Holds the same text as the literal column name on the name field below, but that annotation
     * does not refer to this constant, so changing one does not change the other.
     */
    public static final String AGENT_NAME_FIELD_FULL_NAME = "name";

    /**
     * AGENT_CODE_FIELD_NAME is the primary-key column used on the code field. The other
     * agent_-prefixed names differ from the literal column names on the fields below (for example
     * "agent_email" against "email"), so queries must use the literals.
     */
    public static final String AGENT_CODE_FIELD_NAME = "agent_code";
    public static final String AGENT_NAME_FIELD_NAME = "agent_name";
    public static final String AGENT_EMAIL_FIELD_NAME = "agent_email";
    public static final String AGENT_PHONE_FIELD_NAME = "agent_phone";
    public static final String AGENT_LASTNAME_FIELD_NAME = "agent_lastname";
    public static final String AGENT_OWNERTITLE_FIELD_NAME = "agent_ownertitle";
    public static final String AGENT_CELLPHONE_FIELD_NAME = "agent_cellphone";
    public static final String AGENT_WEB_ADDRESS_FIELD_NAME = "agent_webaddress";
    public static final String AGENT_IMAGE_FIELD_NAME = "agent_imageurl";
    public static final String AGENT_LINKED_IN_FIELD_NAME = "agent_linkedinurl";
    public static final String AGENT_TWITTER_FIELD_NAME = "agent_twitterurl";
    public static final String AGENT_FACEBOOK_FIELD_NAME = "agent_facebookurl";
    public static final String AGENT_IDENTIFIER_FIELD_ID = "id";

    /**
     * Used as the column name for globalUniqueId.
     */
    public static final String AGENT_GLOBAL_UNIQUE_ID = "global_unique_id";
    /**
     * The _2 names are the keys toString writes. For example, the name field comes out under
     * "fname" and the last name under "lname".
     */
    public static final String AGENT_NAME_FIELD_NAME_2 = "fname";
    public static final String AGENT_EMAIL_FIELD_NAME_2 = "email";
    /**
     * toString writes the phone field under the "ophone" key, not under "phone".
     */
    public static final String AGENT_PHONE_FIELD_NAME_2 = "ophone", AGENT_PHONE_FIELD_NAME_3 = "phone";

    public static final String AGENT_CODE_FIELD_NAME_2 = "code";
    public static final String AGENT_LASTNAME_FIELD_NAME_2 = "lname";
    /**
     * AGENT_OWNERTITLE_FIELD_NAME_2 and AGENT_TITLE_FIELD_NAME_2 hold the same text. toString uses
     * the owner-title one for ownerTitle.
     */
    public static final String AGENT_OWNERTITLE_FIELD_NAME_2 = "title";
    public static final String AGENT_CELLPHONE_FIELD_NAME_2 = "cphone";
    public static final String AGENT_WEB_ADDRESS_FIELD_NAME_2 = "website";
    public static final String AGENT_IMAGE_FIELD_NAME_2 = "agentimg";
    public static final String AGENT_LINKED_IN_FIELD_NAME_2 = "linkedin";
    public static final String AGENT_TWITTER_FIELD_NAME_2 = "twitter";
    public static final String AGENT_FACEBOOK_FIELD_NAME_2 = "facebook";

    public static final String AGENT_ZIP_FIELD_NAME_2 = "zip";
    public static final String AGENT_TYPE_FIELD_NAME_2 = "agentType";
    public static final String AGENT_TITLE_FIELD_NAME_2 = "title";
    public static final String AGENT_LICENSE_NUMBER_FIELD_NAME_2 = "License_No";

    public static final String AGENT_OFFICE_STATE_FIELD_NAME_2 = "Office_State";
    public static final String AGENT_OFFICE_ZIP_FIELD_NAME_2 = "Office_Zip";
    public static final String AGENT_OFFICE_ADDRESS_FIELD_NAME_2 = "Office_Address";
    public static final String AGENT_OFFICE_CITY_FIELD_NAME_2 = "Office_City";
    public static final String AGENT_CITY_FIELD_NAME_2 = "city";
    public static final String AGENT_STATE_FIELD_NAME_2 = "state";
    public static final String AGENT_STATUS_CHECK_FIELD_NAME_2 = "status_check";


    /**
     * Key under which toString writes externalUrl.
     */
    public static final String AGENT_EXTERNAL_URL = "launch_external";


    /**
     * A plain column, not the ORMLite key: the id = true flag is on code, so rows are looked up by
     * code.
     */
    @DatabaseField( columnName = AGENT_IDENTIFIER_FIELD_ID )
    private String id;

    @DatabaseField( columnName = AGENT_GLOBAL_UNIQUE_ID )
    private String globalUniqueId;

    /**
     * Primary key of the table. createForMLS sets it to the empty string.
     */
    @DatabaseField( columnName = AGENT_CODE_FIELD_NAME, id = true )
    private String code;

    /**
     * Tag for each contact value: PHONE covers both phone and cell phone, EMAIL covers email, and
     * URL covers the web address and the three social links.
     */
    public static enum ContactItemType {
        PHONE, EMAIL, URL
    }


    /**
     * These columns use literal names, not the constants declared above.
     */
    @DatabaseField( columnName = "name" )
    private String name;
    @DatabaseField( columnName = "email" )
    private String email;
    @DatabaseField( columnName = "phone" )
    private String phone;


    @DatabaseField( columnName = "last_name" )
    private String lastName;
    @DatabaseField( columnName = "owner_title" )
    private String ownerTitle;
    @DatabaseField( columnName = "cell_phone" )
    private String cellphone;
    @DatabaseField( columnName = "web_address" )
    private String webAddress;
    /**
     * createForMLS stores null here, while it stores empty strings in the other fields it does not
     * receive.
     */
    @DatabaseField( columnName = "image_url" )
    private String imageUrl;
    @DatabaseField( columnName = "linkedIn_url" )
    private String linkedInUrl;
    @DatabaseField( columnName = "twitter_url" )
    private String twitterUrl;
    @DatabaseField( columnName = "facebook_url" )
    private String facebookUrl;
    /**
     * Stored and written by toString, but not part of the contact ranking or count.
     */
    @DatabaseField( columnName = "external_url" )
    private String externalUrl;


    /**
     * Method to create Agent from mls data
     *
     * @param agentName
     * @param agentEmail
     * @param agentPhone
     * @param agentCellphone
     * @param agentWebAddress
     * @return
     */
    public static ListingAgent createForMLS(String agentName, String agentEmail, String agentPhone, String agentCellphone,
                                            String agentWebAddress) {
        // Every field the caller does not supply starts as the empty string, so its getter returns
        // "" rather than null. The one exception is imageUrl, which is passed as null in the
        // constructor call below.
        String id = "", agentCode = "", lastName = "", ownerTitle = "", imageUrl = "", linkedInUrl = "", twitterUrl = "",
                facebookUrl = "", externalUrl = "";

        // The same empty id value fills both the id and the globalUniqueId arguments.
        ListingAgent listingAgent = new ListingAgent(id, id, agentCode, agentName, agentEmail, agentPhone, lastName, ownerTitle,
                agentCellphone, agentWebAddress, null, linkedInUrl, twitterUrl, facebookUrl, externalUrl);
        return listingAgent;
    }


    /**
     * Method to return the primary contact point of the user
     *
     * @param email
     * @param phone
     * @param cellPhone
     * @param webAddress
     * @param linkedInUrl
     * @param twitterUrl
     * @param facebookUrl
     * @return
     */
    public static Pair<ContactItemType, String> getPrimaryContactPoint(String email, String phone, String cellPhone,
                                                                       String webAddress, String linkedInUrl, String twitterUrl, String facebookUrl) {

        // Each raw string is paired with its type before ranking. For example, with cellPhone
        // null, phone "" and email "a@b", the result is (EMAIL, "a@b"), because the cell phone and
        // phone entries are skipped as empty.
        return getPrimaryContactPoint(new Pair<ContactItemType, String>(ContactItemType.EMAIL, email), new Pair<ContactItemType, String>(
                        ContactItemType.PHONE, phone), new Pair<ContactItemType, String>(ContactItemType.PHONE, cellPhone),
                new Pair<ContactItemType, String>(ContactItemType.URL, webAddress), new Pair<ContactItemType, String>(ContactItemType.URL,
                        linkedInUrl), new Pair<ContactItemType, String>(ContactItemType.URL, twitterUrl), new Pair<ContactItemType, String>(
                        ContactItemType.URL, facebookUrl));
    }


    private static Pair<ContactItemType, String> getPrimaryContactPoint(Pair<ContactItemType, String> email,
                                                                        Pair<ContactItemType, String> phone, Pair<ContactItemType, String> cellPhone, Pair<ContactItemType, String> webAddress,
                                                                        Pair<ContactItemType, String> linkedInUrl, Pair<ContactItemType, String> twitterUrl,
                                                                        Pair<ContactItemType, String> facebookUrl) {
        // The pairs are ranked by getOrderedContactPointList, not by the order of this method's
        // parameters.
        Pair<ContactItemType, String>[] contactList = getOrderedContactPointList(email, phone, cellPhone, webAddress,
                linkedInUrl, twitterUrl, facebookUrl);

        // Returns the first pair in ranked order whose value is non-empty. It returns null only
        // when all seven values are null or "". A whitespace-only value counts as filled and can
        // be chosen.
        for (Pair<ContactItemType, String> contactItem : contactList) {
            if (!isEmptyContactPoint(contactItem.second)) return contactItem;
        }
        return null;
    }

    /**
     * Counts the same seven values with the same emptiness test that getPrimaryContactPoint uses,
     * so a result of 0 means the primary contact is null.
     */
    public static int getNumberOfContactPoints(String email, String phone, String cellPhone, String webAddress,
                                               String linkedInUrl, String twitterUrl, String facebookUrl) {

        return getNumberOfContactPoints(new Pair<ContactItemType, String>(ContactItemType.EMAIL, email),
                new Pair<ContactItemType, String>(ContactItemType.PHONE, phone),
                new Pair<ContactItemType, String>(ContactItemType.PHONE, cellPhone),
                new Pair<ContactItemType, String>(ContactItemType.URL, webAddress),
                new Pair<ContactItemType, String>(ContactItemType.URL, linkedInUrl),
                new Pair<ContactItemType, String>(ContactItemType.URL, twitterUrl),
                new Pair<ContactItemType, String>(ContactItemType.URL, facebookUrl));
    }


    /**
     * Method returns the established list of contact types, which is currently
     * <ol>
     * <li>cell phone, phone</li>
     * <li>email address</li>
     * <li>web address</li>
     * <li>linkedin</li>
     * <li>twitter</li>
     * <li>facebook</li>
     * </ol>
     * <p/>
     * blank values will be included in this list
     *
     * @param email
     * @param phone
     * @param cellPhone
     * @param webAddress
     * @param linkedInUrl
     * @param twitterUrl
     * @param facebookUrl
     * @return
     */
    private static Pair<ContactItemType, String>[] getOrderedContactPointList(
            Pair<ContactItemType, String> email, Pair<ContactItemType, String> phone,
            Pair<ContactItemType, String> cellPhone, Pair<ContactItemType, String> webAddress,
            Pair<ContactItemType, String> linkedInUrl, Pair<ContactItemType, String> twitterUrl,
            Pair<ContactItemType, String> facebookUrl) {

        // The raw Pair[] is needed because Java cannot create an array of a generic type.
        // Reordering this array changes which contact is primary but never changes the count, and
        // each call builds a new array.
        return new Pair[]{cellPhone, phone, email, webAddress, linkedInUrl, twitterUrl, facebookUrl};
    }

    private static int getNumberOfContactPoints(Pair<ContactItemType, String> email, Pair<ContactItemType, String> phone,
                                                Pair<ContactItemType, String> cellPhone, Pair<ContactItemType, String> webAddress,
                                                Pair<ContactItemType, String> linkedInUrl, Pair<ContactItemType, String> twitterUrl,
                                                Pair<ContactItemType, String> facebookUrl) {
        // Result ranges from 0 to 7. For example, email "x", cellPhone "y" and every other value
        // null gives 2.
        int filledOutCount = 0;
        Pair<ContactItemType, String>[] contactList = getOrderedContactPointList(email, phone, cellPhone, webAddress,
                linkedInUrl, twitterUrl, facebookUrl);

        for (Pair<ContactItemType, String> contactItem : contactList) {
            if (!isEmptyContactPoint(contactItem.second)) ++filledOutCount;
        }
        return filledOutCount;
    }

    /**
     * Only null and zero length count as empty, so " " counts as a contact point.
     */
    private static boolean isEmptyContactPoint(String contactPoint) {
        return contactPoint == null || contactPoint.length() == 0;
    }


    /**
     * ORMLite needs a no-argument constructor to create an object before filling its fields from a
     * row.
     */
    public ListingAgent() {

    }

    /**
     * Constructor for a listing agent
     *
     * @param id
     * @param globalUniqueId
     * @param agentCode
     * @param name
     * @param email
     * @param phone
     * @param lastName
     * @param ownerTitle
     * @param cellphone
     * @param webAddress
     * @param imageUrl
     * @param linkedInUrl
     * @param twitterUrl
     * @param facebookUrl
     * @param externalUrl
     */
    public ListingAgent(String id, String globalUniqueId, String agentCode, String name, String email, String phone,
                        String lastName, String ownerTitle, String cellphone, String webAddress, String imageUrl, String linkedInUrl,
                        String twitterUrl, String facebookUrl, String externalUrl) {
        super();
        this.id = id;
        this.globalUniqueId = globalUniqueId;
        // The agentCode argument goes into code, the primary-key field.
        this.code = agentCode;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.lastName = lastName;
        this.ownerTitle = ownerTitle;
        this.cellphone = cellphone;
        this.webAddress = webAddress;
        this.imageUrl = imageUrl;
        this.linkedInUrl = linkedInUrl;
        this.twitterUrl = twitterUrl;
        this.facebookUrl = facebookUrl;
        this.externalUrl = externalUrl;
    }


    public int getNumberOfContactPoints() {
        // Passes this agent's own fields to the static counter, so the same seven values and the
        // same emptiness test apply.
        return getNumberOfContactPoints(email, phone, cellphone, webAddress, linkedInUrl, twitterUrl, facebookUrl);
    }

    public Pair<ContactItemType, String> getPrimaryContact() {
        return getPrimaryContactPoint(email, phone, cellphone, webAddress, linkedInUrl, twitterUrl, facebookUrl);
    }

    /**
     * Returns "" when no contact point is filled, so callers cannot tell that case apart from a
     * filled value by checking for null.
     */
    public String getPrimaryContactPoint() {
        Pair<ContactItemType, String> contactPoint = getPrimaryContact();
        return contactPoint == null ? "" : contactPoint.second;
    }

    public ContactItemType getPrimaryContactPointType() {
        Pair<ContactItemType, String> contactPoint = getPrimaryContact();
        // Falls back to EMAIL when nothing is filled, even though email is empty too. To detect
        // that case, check whether getPrimaryContact returns null.
        return contactPoint == null ? ContactItemType.EMAIL : contactPoint.first;
    }

    public String getId() {
        return id;
    }

    public String getGlobalUniqueId() {
        return globalUniqueId;
    }

    public String getCode() {
        return code;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOwnerTitle() {
        return ownerTitle;
    }

    public String getCellphone() {
        return cellphone;
    }

    public String getWebAddress() {
        return webAddress;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Writes code, the primary-key field, which has no getter or setter pair under the name
     * agentCode.
     */
    public void setAgentCode(String agentCode) {
        this.code = agentCode;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setOwnerTitle(String ownerTitle) {
        this.ownerTitle = ownerTitle;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public void setWebAddress(String webAddress) {
        this.webAddress = webAddress;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLinkedInUrl(String linkedInUrl) {
        this.linkedInUrl = linkedInUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    /**
     * Return JSON-like representation of the agent.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Each part is a complete "key" : "value" fragment built from the short _2 constants.
        // Because of string concatenation, a null field comes out as the text null inside quotes.
        String agentCode = jsonify(AGENT_CODE_FIELD_NAME_2, getCode()), fname = jsonify(AGENT_NAME_FIELD_NAME_2, getName()), email = jsonify(
                AGENT_EMAIL_FIELD_NAME_2, getEmail()), ophone = jsonify(AGENT_PHONE_FIELD_NAME_2, getPhone()), lname = jsonify(
                AGENT_LASTNAME_FIELD_NAME_2, getLastName()), title = jsonify(AGENT_OWNERTITLE_FIELD_NAME_2, getOwnerTitle()), cphone = jsonify(
                AGENT_CELLPHONE_FIELD_NAME_2, getCellphone()), website = jsonify(AGENT_WEB_ADDRESS_FIELD_NAME_2, getWebAddress()), image = jsonify(
                AGENT_IMAGE_FIELD_NAME_2, getImageUrl());

        String linkedin = jsonify(AGENT_LINKED_IN_FIELD_NAME_2, getLinkedInUrl()), twitter = jsonify(
                AGENT_TWITTER_FIELD_NAME_2, getTwitterUrl()), facebook = jsonify(AGENT_FACEBOOK_FIELD_NAME_2, getFacebookUrl()), launchExternal = jsonify(AGENT_EXTERNAL_URL, getExternalUrl());

        // All thirteen fragments are written every time in this fixed order, separated by commas.
        // id and globalUniqueId are not included.
        builder.append("{");
        builder.append(agentCode);
        builder.append(",").append(fname);
        builder.append(",").append(email);
        builder.append(",").append(ophone);
        builder.append(",").append(lname);
        builder.append(",").append(title);
        builder.append(",").append(cphone);
        builder.append(",").append(website);
        builder.append(",").append(image);
        builder.append(",").append(linkedin);
        builder.append(",").append(twitter);
        builder.append(",").append(facebook);
        builder.append(",").append(launchExternal);

        builder.append("}");
        return builder.toString();
    }

    private String jsonify(String fieldName, String value) {
        // jsonify("email", "a@b") gives "email" : "a@b", with the quotes included. The value is
        // inserted exactly as it is.
        return "\"" + fieldName + "\" : \"" + value + "\"";
    }

    @Override
    public int compareTo(ListingAgent another) {
        // Orders agents alphabetically by name without regard to case. Both names must be
        // non-null, because calling compareToIgnoreCase on a null name, or passing a null name to
        // it, throws NullPointerException.
        return this.getName().compareToIgnoreCase(another.getName());
    }

}// end of class ListingAgent
