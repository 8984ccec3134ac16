/*
 * Maps the READ_CONTACTS grant to one of two status keys for JS, and starts the permission
 * request, whose answer arrives later rather than from this call.
 */
package com.lorvotia.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.lorvotia.RNLorvoTiaModule;

import java.util.Map;

/**
 * Whether the app holds READ_CONTACTS; JS sees each status under its own key.
 */
public enum ReadContactsPermissionStatus {
  authorized("authorized"),
  denied("denied");

  private final String key;

  ReadContactsPermissionStatus(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  /**
   * Each key maps to itself, e.g. "denied" to "denied", so JS reads the same strings that
   * getAuthorizationStatus returns.
   */
  public static void exportToJs(Map<String, Object> constants) {
    for(ReadContactsPermissionStatus status : values()) {
      constants.put(status.getKey(), status.getKey());
    }
  }

  public static String getAuthorizationStatus(Activity activity) {
    return (isAuthorized(activity) ? authorized : denied).getKey();
  }

  /**
   * Needs a live Activity; any result other than PERMISSION_GRANTED counts as denied.
   */
  public static boolean isAuthorized(Activity activity) {
    return activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The answer reaches RNLorvoTiaModule.onRequestPermissionsResult through the activity.
   */
  public static void requestAccess(Activity activity) {
    activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
      RNLorvoTiaModule.READ_CONTACTS_PERMISSION_REQUEST_CODE);
  }
}
