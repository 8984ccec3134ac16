/*
 * Caches providers by account type, so every caller asking for the same type gets the same
 * ContactsProvider, built on the React context's content resolver.
 */
package com.lorvotia.contacts;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.Map;

/**
 * One provider per account type, made on first use and kept.
 */
public class ContactsProviderFactory {

  private final ReactApplicationContext reactContext;
  /**
   * Never emptied, so entries live as long as the factory.
   */
  private final Map<String, ContactsProvider> providers = new HashMap<>();

  public ContactsProviderFactory(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public ContactsProvider get(String accountType) {
    ContactsProvider provider = providers.get(accountType);
    if(provider == null) {
      provider = new ContactsProvider(reactContext.getContentResolver(), accountType);
      providers.put(accountType, provider);
    }
    return provider;
  }
}
