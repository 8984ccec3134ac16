/*
 * Built by callers from field keys and a range, then optionally given timestamps through the
 * setters before ContactsProvider reads it. Keys are resolved to Field values once, in the given
 * order.
 */
package com.lorvotia.contacts.query;

import com.lorvotia.contacts.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields asked for (unknown keys throw, as Field.fromKey does), the range of contacts and the
 * timestamps the updated and deleted queries start after.
 */
public class QueryParams {

  private final List<Field> fields = new ArrayList<>();
  private final int skip;
  private final int limit;
  /**
   * Both timestamps start at 0, so a query made without setting them takes everything after 0.
   */
  private double lastUpdatedTimestamp;
  private double lastDeletedTimestamp;

  public QueryParams(List<String> fieldKeys) {
    // With no range the skip is 0 and the limit Integer.MAX_VALUE, so every contact is read.
    this(fieldKeys, 0, Integer.MAX_VALUE);
  }

  public QueryParams(List<String> fieldKeys, int skip, int limit) {
    for(String key : fieldKeys) {
      fields.add(Field.fromKey(key));
    }
    this.skip = skip;
    this.limit = limit;
  }

  public List<Field> getFields() {
    return fields;
  }

  public int getSkip() {
    return skip;
  }

  public int getLimit() {
    return limit;
  }

  public double getLastUpdatedTimestamp() {
    return lastUpdatedTimestamp;
  }

  public void setLastUpdatedTimestamp(double lastUpdatedTimestamp) {
    this.lastUpdatedTimestamp = lastUpdatedTimestamp;
  }

  public double getLastDeletedTimestamp() {
    return lastDeletedTimestamp;
  }

  public void setLastDeletedTimestamp(double lastDeletedTimestamp) {
    this.lastDeletedTimestamp = lastDeletedTimestamp;
  }
}
