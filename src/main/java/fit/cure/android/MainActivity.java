package fit.cure.android;

import com.facebook.react.ReactActivity;
import com.lorvotia.RNLorvoTiaModule;

public class MainActivity extends ReactActivity {

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Contacts: requestAccess settles here.
    getReactContext().getNativeModule(RNLorvoTiaModule.class)
        .onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
