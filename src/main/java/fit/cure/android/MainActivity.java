package fit.cure.android;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.google.android.gms.cast.framework.CastContext;

public class MainActivity extends ReactActivity {
  public CastContext mCastContext;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mCastContext = CastContext.getSharedInstance(this);
  }
}
