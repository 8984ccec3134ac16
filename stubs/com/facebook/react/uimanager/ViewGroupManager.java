/* Stand-in for React Native (host program; its bridge needs Android-only native libraries). */
package com.facebook.react.uimanager;

import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T, Object> {
}
