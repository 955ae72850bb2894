/*
 * Builds a fixed set of seven in-memory Listing objects and returns the ones selected by
 * codepoints found in a caller's string. Each listing is a static constant made through the
 * Listing constructor that takes a PropertyType. Each has its own placeholder MLS key, image URL
 * pair, coordinates, status and two text lines. getListingsForEmoji tests the input once per
 * paired codepoint, collects the matches into a map keyed by each listing's balloon text, and
 * returns a new list in that key order. Nothing here reads or writes the database; the listings
 * exist only as class constants shared by every caller.
 */
package com.obdaro.android.db.table.listings;

import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.SearchData;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * All state is static and created once at class load. Callers get the same Listing instances on
 * every lookup, so changing one through Listing.set alters it for every later caller.
 */
public class DoAppTeamListings {

    /**
     * Each codepoint constant is above 0xFFFF, so it cannot fit in one Java char. In a String it
     * occupies two chars, which is why the lookup converts it with Character.toChars before
     * searching.
     */
    private static final int RICHARD_EMOJI_CODEPOINT = 0x1F419;
    private static final int ALEX_EMOJI_CODEPOINT = 0x1F691;
    private static final int PETE_EMOJI_CODEPOINT = 0x1F427;
    private static final int TIM_EMOJI_CODEPOINT = 0x1F60D;
    private static final int CARRIE_EMOJI_CODEPOINT = 0x1F60A;
    private static final int DAVE_EMOJI_CODEPOINT = 0x1F4C8;
    private static final int BRYAN_EMOJI_CODEPOINT = 0x1F340;
    private static final int DOAPP_EMOJI_CODEPOINT = 0x1F4B0;

    /**
     * One shared Date at time zero serves as both the listed and the modified date for all seven
     * listings. Date is mutable, so setting its time through any one listing changes it for all of
     * them.
     */
    private static final Date date = new Date( 0 );

    /**
     * Arguments follow the PropertyType constructor's order: latitude, longitude, MLS key,
     * displayable MLS id, picture, thumbnail, balloon thumbnail (null), price 0, status, listed,
     * modified, two list-view lines, two balloon lines, address, active flag, open-house flag,
     * price-reduced flag, info, share URL, detail level, age, media, agent, type, RETS server,
     * actions. This is the only one of the seven built with the active flag true and status
     * "Available"; the others pass false and "Sold".
     */
    private static final Listing RICHARD_LISTING = new Listing( 42.808546586220615,
                                                               -78.7315034866333,
                                                               "00000000",
                                                               "00000000",
                                                               "http://images.example/team/member0.jpg",
                                                               "http://images.example/team/member0.jpg",
                                                               null,
                                                               0,
                                                               "Available",
                                                               date,
                                                               date,
                                                               "Morgan Ashby",
                                                               "Software Engineer",
                                                               "Morgan Ashby",
                                                               "Software Engineer",
                                                               null,
                                                               true,
                                                               false,
                                                               false,
                                                               null,
                                                               null,
                                                               SearchData.ResultDetailLevel.SHORT,
                                                               1,
                                                               null,
                                                               null,
                                                               PropertyType.createFake( "Residential" ),
                                                               null,
                                                               null );

    /**
     * The MLS key "00000001" differs from every other listing's. Because equals requires matching
     * MLS keys, that alone keeps any two of these constants unequal. Null address, info, share
     * URL, media, agent and actions leave only the coordinates, images, status and text lines
     * carrying data.
     */
    private static final Listing ALEX_LISTING = new Listing( 42.146401,
                                                             -87.768678,
                                                             "00000001",
                                                             "00000001",
                                                             "http://images.example/team/member1.jpg",
                                                             "http://images.example/team/member1.jpg",
                                                             null,
                                                             0,
                                                             "Sold",
                                                             date,
                                                             date,
                                                             "Jamie Thornton",
                                                             "Software Engineer",
                                                             "Jamie Thornton",
                                                             "Software Engineer",
                                                             null,
                                                             false,
                                                             false,
                                                             false,
                                                             null,
                                                             null,
                                                             SearchData.ResultDetailLevel.SHORT,
                                                             1,
                                                             null,
                                                             null,
                                                             PropertyType.createFake( "Residential" ),
                                                             null,
                                                             null );

    /**
     * The negative latitude is still within -90..90, so Listing.isValidLatLong accepts it. A
     * coordinate of exactly 0 on any of these listings would be rejected by that check.
     */
    private static final Listing PETE_LISTING = new Listing( -16.4944,
                                                             -151.7364,
                                                             "00000002",
                                                             "00000002",
                                                             "http://images.example/team/member2.jpg",
                                                             "http://images.example/team/member2.jpg",
                                                             null,
                                                             0,
                                                             "Sold",
                                                             date,
                                                             date,
                                                             "Casey Whitfield",
                                                             "Software Engineer",
                                                             "Casey Whitfield",
                                                             "Software Engineer",
                                                             null,
                                                             false,
                                                             false,
                                                             false,
                                                             null,
                                                             null,
                                                             SearchData.ResultDetailLevel.SHORT,
                                                             1,
                                                             null,
                                                             null,
                                                             PropertyType.createFake( "Residential" ),
                                                             null,
                                                             null );

    /**
     * Same shape as the listings above; only the coordinates, MLS key, image URL and text lines
     * differ. The same text goes into both the list-view lines and the balloon lines, so the list
     * row and the map popover read alike.
     */
    private static final Listing TIM_LISTING = new Listing( 44.9444523,
                                                            -93.0912469,
                                                            "00000003",
                                                            "00000003",
                                                            "http://images.example/team/member3.jpg",
                                                            "http://images.example/team/member3.jpg",
                                                            null,
                                                            0,
                                                            "Sold",
                                                            date,
                                                            date,
                                                            "Riley Brandt",
                                                            "Software Engineer",
                                                            "Riley Brandt",
                                                            "Software Engineer",
                                                            null,
                                                            false,
                                                            false,
                                                            false,
                                                            null,
                                                            null,
                                                            SearchData.ResultDetailLevel.SHORT,
                                                            1,
                                                            null,
                                                            null,
                                                            PropertyType.createFake( "Residential" ),
                                                            null,
                                                            null );

    private static final Listing CARRIE_LISTING = new Listing( 44.051693720380776,
                                                               -92.48299598693848,
                                                               "00000004",
                                                               "00000004",
                                                               "http://images.example/team/member4.jpg",
                                                               "http://images.example/team/member4.jpg",
                                                               null,
                                                               0,
                                                               "Sold",
                                                               date,
                                                               date,
                                                               "Taylor Quill",
                                                               "UI/UX Designer",
                                                               "Taylor Quill",
                                                               "UI/UX Designer",
                                                               null,
                                                               false,
                                                               false,
                                                               false,
                                                               null,
                                                               null,
                                                               SearchData.ResultDetailLevel.SHORT,
                                                               1,
                                                               null,
                                                               null,
                                                               PropertyType.createFake( "Residential" ),
                                                               null,
                                                               null );

    /**
     * Detail level SHORT and age 1 are passed as given, and the type comes from
     * PropertyType.createFake with the same name used by every other listing. The listings are
     * told apart only through their MLS keys.
     */
    private static final Listing DAVE_LISTING = new Listing( 43.9939194,
                                                             -92.5056577,
                                                             "00000005",
                                                             "00000005",
                                                             "http://images.example/team/member5.jpg",
                                                             "http://images.example/team/member5.jpg",
                                                             null,
                                                             0,
                                                             "Sold",
                                                             date,
                                                             date,
                                                             "Jordan Pell",
                                                             "Fearless Leader",
                                                             "Jordan Pell",
                                                             "Fearless Leader",
                                                             null,
                                                             false,
                                                             false,
                                                             false,
                                                             null,
                                                             null,
                                                             SearchData.ResultDetailLevel.SHORT,
                                                             1,
                                                             null,
                                                             null,
                                                             PropertyType.createFake( "Residential" ),
                                                             null,
                                                             null );

    /**
     * Last listing paired with a codepoint in the lookup. Its MLS key "00000006" ends the numbered
     * sequence that starts at "00000000".
     */
    private static final Listing BRYAN_LISTING = new Listing( 48.154208,
                                                              -103.625745,
                                                              "00000006",
                                                              "00000006",
                                                              "http://images.example/team/member6.jpg",
                                                              "http://images.example/team/member6.jpg",
                                                              null,
                                                              0,
                                                              "Sold",
                                                              date,
                                                              date,
                                                              "Avery Stroud",
                                                              "Software Engineer",
                                                              "Avery Stroud",
                                                              "Software Engineer",
                                                              null,
                                                              false,
                                                              false,
                                                              false,
                                                              null,
                                                              null,
                                                              SearchData.ResultDetailLevel.SHORT,
                                                              1,
                                                              null,
                                                              null,
                                                              PropertyType.createFake( "Residential" ),
                                                              null,
                                                              null );

    public static List< Listing > getListingsForEmoji( String pEmoji ) {

        Map< String, Listing > results = new TreeMap< String, Listing >();

        // contains matches the two-char surrogate sequence as a substring, so the codepoint may
        // sit among any other text. A lone half of the pair does not match.
        if ( pEmoji.contains( new String( Character.toChars( RICHARD_EMOJI_CODEPOINT ) ) ) ) {
            results.put( RICHARD_LISTING.getBalloonLine1(), RICHARD_LISTING );
        }
        // Each check is independent; a match on one codepoint never stops the later ones from
        // being tested.
        if ( pEmoji.contains( new String( Character.toChars( ALEX_EMOJI_CODEPOINT ) ) ) ) {
            results.put( ALEX_LISTING.getBalloonLine1(), ALEX_LISTING );
        }
        if ( pEmoji.contains( new String( Character.toChars( PETE_EMOJI_CODEPOINT ) ) ) ) {
            results.put( PETE_LISTING.getBalloonLine1(), PETE_LISTING );
        }
        if ( pEmoji.contains( new String( Character.toChars( TIM_EMOJI_CODEPOINT ) ) ) ) {
            results.put( TIM_LISTING.getBalloonLine1(), TIM_LISTING );
        }
        if ( pEmoji.contains( new String( Character.toChars( CARRIE_EMOJI_CODEPOINT ) ) ) ) {
            results.put( CARRIE_LISTING.getBalloonLine1(), CARRIE_LISTING );
        }
        if ( pEmoji.contains( new String( Character.toChars( DAVE_EMOJI_CODEPOINT ) ) ) ) {
            results.put( DAVE_LISTING.getBalloonLine1(), DAVE_LISTING );
        }
        if ( pEmoji.contains( new String( Character.toChars( BRYAN_EMOJI_CODEPOINT ) ) ) ) {
            results.put( BRYAN_LISTING.getBalloonLine1(), BRYAN_LISTING );
        }

        // Copies the map's values into a new LinkedList in ascending key order. The caller may add
        // or remove entries without touching the map, but the Listing objects inside are the
        // shared constants.
        return new LinkedList< Listing >( results.values() );
    }

}
