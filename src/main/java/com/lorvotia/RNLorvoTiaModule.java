/*
 * Bridges React Native JavaScript to the device's contacts. Each query method turns its arguments
 * into a QueryParams, asks ContactsProviderFactory for the provider that matches the account type,
 * and resolves the promise with that provider's result. getConstants publishes the Field keys and
 * the permission statuses so JavaScript can refer to them by name. Permission requests take two
 * steps: requestAccess stores its promise, and onRequestPermissionsResult later resolves it with
 * the grant outcome and clears it.
 */
package com.lorvotia;

import android.Manifest;
import android.content.pm.PackageManager;

import com.lorvotia.contacts.ContactsProviderFactory;
import com.lorvotia.contacts.Field;
import com.lorvotia.contacts.query.QueryParams;
import com.lorvotia.permission.ReadContactsPermissionStatus;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import static com.lorvotia.utils.Collections.toStringList;

public class RNLorvoTiaModule extends ReactContextBaseJavaModule {

  /**
   * onRequestPermissionsResult only treats a result as the contacts-permission answer when it
   * carries this request code. Results with any other code are ignored.
   */
  public static final int READ_CONTACTS_PERMISSION_REQUEST_CODE = 30156;

  private final ReactApplicationContext reactContext;
  private final ContactsProviderFactory contactsProviderFactory;

  /**
   * Holds the promise of the pending permission request. It is non-null only between requestAccess
   * asking for permission and onRequestPermissionsResult resolving it.
   */
  private Promise requestPermissionPromise;

  public RNLorvoTiaModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    this.contactsProviderFactory = new ContactsProviderFactory(reactContext);
  }

  @Nonnull
  @Override
  public String getName() {
    return "RNLorvoTia";
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    Field.exportToJs(constants);
    ReadContactsPermissionStatus.exportToJs(constants);
    return constants;
  }

  @ReactMethod
  public void getAuthorizationStatus(Promise promise) {
    promise.resolve(ReadContactsPermissionStatus.getAuthorizationStatus(getCurrentActivity()));
  }

  @ReactMethod
  public void requestAccess(String accountType, Promise promise) {
    // If permission is already granted, the promise resolves at once with true, so no system
    // dialog is shown and no promise is kept.
    if(ReadContactsPermissionStatus.isAuthorized(getCurrentActivity())) {
      promise.resolve(true);
    } else {
      ReadContactsPermissionStatus.requestAccess(getCurrentActivity());
      // The promise is kept rather than resolved here because the user's answer only arrives
      // later, through onRequestPermissionsResult.
      this.requestPermissionPromise = promise;
    }
  }

  @ReactMethod
  public void contactsCount(@Nonnull String accountType, Promise promise) {
    promise.resolve(this.contactsProviderFactory.get(accountType).getContactsCount());
  }

  @ReactMethod
  public void getContactsWithRange(@Nonnull String accountType,
                                   int skip,
                                   int limit,
                                   ReadableArray fieldKeys,
                                   Promise promise) {
    // skip and limit go straight into QueryParams. The field keys arrive from JavaScript as a
    // ReadableArray and are turned into plain strings first.
    final QueryParams params = new QueryParams(toStringList(fieldKeys), skip, limit);
    promise.resolve(this.contactsProviderFactory.get(accountType).getContacts(params));
  }

  @ReactMethod
  public void getContactsUpdatedAfter(@Nonnull String accountType,
                                      double updatedAfterTimestamp,
                                      ReadableArray fieldKeys,
                                      Promise promise) {
    final QueryParams params = new QueryParams(toStringList(fieldKeys));
    // JavaScript numbers cross the bridge as doubles, so the timestamp stays a double on the way
    // into QueryParams.
    params.setLastUpdatedTimestamp(updatedAfterTimestamp);
    promise.resolve(this.contactsProviderFactory.get(accountType).getUpdatedContacts(params));
  }

  @ReactMethod
  public void getAllContacts(@Nonnull String accountType,
                             ReadableArray fieldKeys,
                             Promise promise) {
    final QueryParams params = new QueryParams(toStringList(fieldKeys));
    promise.resolve(this.contactsProviderFactory.get(accountType).getAllContacts(params));
  }

  @ReactMethod
  public void getContactsDeletedAfter(@Nonnull String accountType,
                                      double deletedAfterTimestamp,
                                      ReadableArray fieldKeys,
                                      Promise promise) {
    final QueryParams params = new QueryParams(toStringList(fieldKeys));
    params.setLastDeletedTimestamp(deletedAfterTimestamp);
    promise.resolve(this.contactsProviderFactory.get(accountType).getDeletedContacts(params));
  }

  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    if(isReadContactsPermission(requestCode, permissions)) {
      // Only the first permission and the first grant result are looked at. A matching result that
      // arrives with no pending promise is dropped.
      if(requestPermissionPromise != null) {
        // An interrupted request delivers empty results; treat it as denied
        requestPermissionPromise.resolve(grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        requestPermissionPromise = null;
      }
    }
  }

  private boolean isReadContactsPermission(int requestCode, String[] permissions) {
    // An empty permissions array yields false before permissions[0] is read, so no index error can
    // occur.
    return requestCode == READ_CONTACTS_PERMISSION_REQUEST_CODE
      && permissions.length > 0
      && Manifest.permission.READ_CONTACTS.equals(permissions[0]);
  }
}
