package fit.cure.android;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
}
