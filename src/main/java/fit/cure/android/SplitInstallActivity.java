/*
 * Shows a message while Play's split-install service installs one feature module, then finishes
 * with a result for its caller. onCreate registers the state listener before starting the install.
 * The listener and the start task's failure path both end through finishWith, and onDestroy
 * unregisters the listener.
 */
package fit.cure.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

/**
 * Shows the key_message extra while the key_module feature module installs. Installed finishes
 * with RESULT_OK, a failure with RESULT_FIRST_USER; leaving before either gives RESULT_CANCELED.
 */
public class SplitInstallActivity extends Activity {

  private SplitInstallManager installManager;
  private String moduleName;

  /**
   * Updates for other modules' sessions are ignored. Statuses other than installed or failed, such
   * as downloading, leave the screen showing.
   */
  private final SplitInstallStateUpdatedListener listener = new SplitInstallStateUpdatedListener() {
    @Override
    public void onStateUpdate(SplitInstallSessionState state) {
      if (!state.moduleNames().contains(moduleName)) {
        return;
      }
      if (state.status() == SplitInstallSessionStatus.INSTALLED) {
        finishWith(RESULT_OK);
      } else if (state.status() == SplitInstallSessionStatus.FAILED) {
        finishWith(RESULT_FIRST_USER);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView message = new TextView(this);
    message.setText(getIntent().getStringExtra("key_message"));
    setContentView(message);

    // Read before the request is built and before any update can arrive, because the listener
    // compares each session's modules against it.
    moduleName = getIntent().getStringExtra("key_module");
    installManager = SplitInstallManagerFactory.create(this);
    // Registered before startInstall, so that an update arriving right after the start is still
    // seen.
    installManager.registerListener(listener);
    SplitInstallRequest request = SplitInstallRequest.newBuilder().addModule(moduleName).build();
    // If the start task itself fails, the screen ends the same way as a session that reports
    // FAILED.
    installManager.startInstall(request).addOnFailureListener(e -> finishWith(RESULT_FIRST_USER));
  }

  private void finishWith(int resultCode) {
    setResult(resultCode);
    finish();
  }

  @Override
  protected void onDestroy() {
    // Unregistering stops the manager from calling back into a destroyed activity.
    installManager.unregisterListener(listener);
    super.onDestroy();
  }
}
