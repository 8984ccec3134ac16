/*
 * Maps each contact field name used by JavaScript to where Android's ContactsContract stores it:
 * an optional content item type (the MIME type of the data row) and the projection columns to
 * read. exportToJs publishes every key as a constant whose value is the key itself. fromKey turns
 * a key sent back from JavaScript into its enum constant. getContentItemType and getProjection
 * expose the two parts needed to build a query for a field.
 */
package com.lorvotia.contacts;

import android.provider.ContactsContract;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum Field {
  /**
   * Built by the array constructor, so it has an empty projection and a null content item type.
   */
  identifier("identifier", new String[0]),
  displayName("displayName", new String[]{ContactsContract.Data.DISPLAY_NAME}),
  /**
   * Uses the varargs constructor, so the Phone content item type becomes this field's type and the
   * last-updated column alone forms its projection.
   */
  lastUpdatedTimestamp("lastUpdatedTimestamp",
    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
    ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP),
  /**
   * Goes through the array constructor, so its content item type is null. Its column belongs to
   * ContactsContract.DeletedContacts rather than the Data table.
   */
  lastDeletedTimestamp("lastDeletedTimestamp",
    new String[]{ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP}),

  identity("identity",
    ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Identity.IDENTITY,
    ContactsContract.CommonDataKinds.Identity.NAMESPACE),

  namePrefix("namePrefix",
    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.StructuredName.PREFIX),
  givenName("givenName",
    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME),
  middleName("middleName",
    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME),
  familyName("familyName",
    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME),
  phoneticGivenName("phoneticGivenName",
    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME),
  phoneticMiddleName("phoneticMiddleName",
    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME),
  phoneticFamilyName("phoneticFamilyName",
    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME),
  nameSuffix("nameSuffix",
    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.StructuredName.SUFFIX),
  nickname("nickname",
    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Nickname.NAME),
  phoneNumbers("phoneNumbers",
    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Phone.NUMBER,
    ContactsContract.CommonDataKinds.Phone.TYPE,
    ContactsContract.CommonDataKinds.Phone.LABEL),

  organizationName("organizationName",
    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Organization.COMPANY),
  phoneticOrganizationName("phoneticOrganizationName",
    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME),
  departmentName("departmentName",
    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Organization.DEPARTMENT),
  jobTitle("jobTitle",
    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Organization.TITLE),
  note("note",
    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Note.NOTE),
  /**
   * birthday and dates have identical content item types and projections, so nothing in this enum
   * tells them apart beyond the key.
   */
  birthday("birthday",
    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Event.TYPE,
    ContactsContract.CommonDataKinds.Event.START_DATE,
    ContactsContract.CommonDataKinds.Event.LABEL),
  dates("dates",
    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Event.TYPE,
    ContactsContract.CommonDataKinds.Event.START_DATE,
    ContactsContract.CommonDataKinds.Event.LABEL),
  relations("relations",
    ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Relation.TYPE,
    ContactsContract.CommonDataKinds.Relation.NAME,
    ContactsContract.CommonDataKinds.Relation.LABEL),

  emailAddresses("emailAddresses",
    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Email.ADDRESS,
    ContactsContract.CommonDataKinds.Email.DATA,
    ContactsContract.CommonDataKinds.Email.TYPE,
    ContactsContract.CommonDataKinds.Email.LABEL),

  postalAddresses("postalAddresses",
    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
    ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
    ContactsContract.CommonDataKinds.StructuredPostal.STREET,
    ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
    ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
    ContactsContract.CommonDataKinds.StructuredPostal.CITY,
    ContactsContract.CommonDataKinds.StructuredPostal.REGION,
    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
    ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY),
  instantMessageAddresses("instantMessageAddresses",
    ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Im.DATA,
    ContactsContract.CommonDataKinds.Im.TYPE,
    ContactsContract.CommonDataKinds.Im.LABEL,
    ContactsContract.CommonDataKinds.Im.PROTOCOL),
  urlAddresses("urlAddresses",
    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Website.URL,
    ContactsContract.CommonDataKinds.Website.TYPE,
    ContactsContract.CommonDataKinds.Website.LABEL),

  imageData("imageData",
    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Photo.PHOTO_URI),
  /**
   * Same content item type as imageData, but it projects the PHOTO column in addition to
   * PHOTO_URI.
   */
  thumbnailImageData("thumbnailImageData",
    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Photo.PHOTO_URI,
    ContactsContract.CommonDataKinds.Photo.PHOTO);

  /**
   * The key serves both as the JavaScript-facing name and as the value that exportToJs exports for
   * it.
   */
  private String key;
  private String contentItemType;
  private String[] projection;

  //projections for fields with no content item type
  Field(@Nonnull String key, String[] projection) {
    this(key, null, projection);
  }

  /**
   * The first string after the key is always taken as the content item type and the rest become
   * the projection, so a field's type must be listed before its columns.
   */
  Field(@Nonnull String key, @Nullable String contentItemType, String... projection) {
    this.key = key;
    this.contentItemType = contentItemType;
    this.projection = projection;
  }

  public String getKey() {
    return key;
  }

  public String[] getProjection() {
    // Returns the enum's own array rather than a copy. A caller that changes it alters the
    // projection for every later use of this field.
    return this.projection;
  }

  public static void exportToJs(Map<String, Object> constants) {
    for(Field field : values()) {
      String key = field.getKey();
      // Each key maps to itself, so JavaScript reads constants.givenName as "givenName". A later
      // put with the same name into the same map would overwrite it.
      constants.put(key, key);
    }
  }

  @Nonnull
  public static Field fromKey(String key) {
    for(Field field : values()) {
      // The match is exact and case-sensitive: "GivenName" finds nothing and falls through to the
      // exception.
      if(field.getKey().equals(key)) {
        return field;
      }
    }
    // Unknown keys end here, and so does a null key, since equals(null) is false for every
    // constant. One bad key from JavaScript therefore fails the whole call with an unchecked
    // exception.
    throw new RuntimeException("Unsupported contact key: "+key);
  }

  @Nullable
  public String getContentItemType() {
    // Null for the fields built by the array constructor, so callers must not assume every field
    // has a MIME type.
    return contentItemType;
  }
}
