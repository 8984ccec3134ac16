/*
 * Shows a hosted checkout page in a WebView and reports its outcome to React Native through the
 * static callback in CheckoutFrameModuleWebview. The launching intent supplies the "url" to load,
 * plus "successUrl" and "failUrl", which are compared case-insensitively with the "status" query
 * parameter of each finished page. A success status passes the "cko-session-id" value. A fail
 * status, or a back press the user confirms, passes an empty string. Each of these paths clears
 * the callback and finishes the activity, while pages whose status matches neither keep it open.
 */
package fit.cure.android.checkoutFrame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.ReactActivity;

public class CheckoutFrameWebview extends ReactActivity {
  @Override
  public void onBackPressed(){
      // Back does not leave at once; the activity closes only if the user confirms.
      closeConfirmation("Cancelling Transaction", "Do you really want to cancel the transaction?");
  }

    private void closeConfirmation(final String title, final String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancelable, so dismissing the dialog keeps the transaction page open.
        builder.setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // set callback to react
                    if(CheckoutFrameModuleWebview.reactCallback!=null){
                        CheckoutFrameModuleWebview.reactCallback.invoke("");
                        CheckoutFrameModuleWebview.reactCallback = null;
                    }
                    finish();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

  @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       Intent intent = getIntent();

       // checkout webview
       final String successUrl = intent.getStringExtra("successUrl");
       final String failUrl = intent.getStringExtra("failUrl");
       String url = intent.getStringExtra("url");
       // Created in code with the application context rather than taken from a layout.
       WebView webView = new WebView(getApplicationContext());

       // load url
       webView.loadUrl(url);
       webView.getSettings().setJavaScriptEnabled(true);
       webView.setWebViewClient(new WebViewClient() {
           @Override
           public void onPageFinished(WebView view, String url) {
               // Runs for every finished page, including intermediate ones, so only a matching
               // status ends the flow.
               Uri uri = Uri.parse(url);
               String sessionId = uri.getQueryParameter("cko-session-id");
               String status = uri.getQueryParameter("status");
               // The null check skips pages without a status. For example, with successUrl
               // "success", a page "...?status=SUCCESS&cko-session-id=sid_1" invokes the callback
               // with "sid_1".
               if(status!=null && status.equalsIgnoreCase(successUrl)){
                   if(CheckoutFrameModuleWebview.reactCallback!=null){
                       // If the page has no "cko-session-id" parameter, getQueryParameter returns
                       // null and null is passed on.
                       CheckoutFrameModuleWebview.reactCallback.invoke(sessionId);
                       CheckoutFrameModuleWebview.reactCallback = null;
                   }
                   finish();
               }else if(status!=null && status.equalsIgnoreCase(failUrl)){
                   if(CheckoutFrameModuleWebview.reactCallback!=null){
                       CheckoutFrameModuleWebview.reactCallback.invoke("");
                       CheckoutFrameModuleWebview.reactCallback = null;
                   }
                   finish();
               }
           }

       });
       setContentView(webView);
   }
}
