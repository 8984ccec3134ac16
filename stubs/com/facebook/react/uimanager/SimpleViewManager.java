/* Stand-in for React Native (host program; its bridge needs Android-only native libraries). */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
