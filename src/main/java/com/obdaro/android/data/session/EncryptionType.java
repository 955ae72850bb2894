/*
 * Names the hashing applied to a credential and the string id the backend uses for it, with
 * lookups by constant name or by that id.
 */
package com.obdaro.android.data.session;

import com.obdaro.android.util.Utils;

/** Encryption type with its backend type id. */
public enum EncryptionType {

    SHA1("0"),
    MD5("1"),
    PINPASS("2"),
    NONE("3");

    private final String typeId;

    private EncryptionType( String iTypeId ) {
        this.typeId = iTypeId;
    }

    public static EncryptionType findByName( String encryptionTypeName ) {
        // Unknown or null names fall back to NONE, whereas findByTypeId returns null when nothing
        // matches.
        EncryptionType result = NONE;
        EncryptionType[] entries = EncryptionType.values();
        for ( EncryptionType encryptionType : entries ) {
            if ( encryptionType.name().equals( encryptionTypeName ) ) {
                result = encryptionType;
                break;
            }
        }
        return result;
    }

    public static EncryptionType findByTypeId( String typeId ) {
        EncryptionType result = null;
        EncryptionType[] entries = EncryptionType.values();
        for ( EncryptionType encryptionType : entries ) {
            // A null argument simply matches no constant.
            if ( encryptionType.typeId.equals( typeId ) ) {
                result = encryptionType;
                break;
            }
        }
        return result;
    }

    public String encrypt( String value ) {
        String result = value;
        // PINPASS hashes with SHA-1 just like SHA1; NONE falls to the default and returns the
        // input unchanged.
        switch ( this ) {
            case SHA1:
            case PINPASS:
                result = Utils.sha1( value );
                break;
            case MD5:
                result = Utils.md5( value );
                break;
            default:
                break;
        }
        return result;
    }

    public String getTypeId() {
        return this.typeId;
    }
}
