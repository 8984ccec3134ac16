/*
 * Copies a bridge array into a Java list, keeping order, reading each element with getString.
 */
package com.lorvotia.utils;

import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;

public class Collections {

  public static List<String> toStringList(ReadableArray array) {
    final List<String> list = new ArrayList<>();
    for(int i = 0; i < array.size(); i++) {
      list.add(array.getString(i));
    }
    return list;
  }
}
