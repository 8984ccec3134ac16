/*
 * Hosts a card form that turns the entered card details into a payment token and hands the outcome
 * back to React Native. onCreate picks the environment and key from the "dev" extra and attaches
 * mFormListener, whose callbacks then drive the screen. Submitting blocks touches and shows a
 * spinner, and each later outcome undoes both. A token or a close is written to the activity
 * result and also passed once to the static callback shared with CheckoutFramesModule, which is
 * nulled after use.
 */
package fit.cure.android.checkoutFrame;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.checkout.android_sdk.PaymentForm;
import com.checkout.android_sdk.Response.CardTokenisationFail;
import com.checkout.android_sdk.Response.CardTokenisationResponse;
import com.checkout.android_sdk.Utils.Environment;
import com.facebook.react.ReactActivity;

import fit.cure.android.R;

public class CheckoutFrameActivity extends ReactActivity {
    /**
     * Used as the result code for both the token and the close outcomes, so a caller tells them
     * apart by the "token" or "close" extra.
     */
    static final int CHECKOUT_MODULE_RESPONSE_CODE = 32;

    /**
     * Must be built in onCreate before any form callback can show or dismiss it.
     */
    private ProgressDialog mProgressDialog;

    private PaymentForm mPaymentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_frame);
        // The launching intent must carry a "dev" string extra. Only a case-insensitive "true"
        // selects the sandbox environment and key; any other value selects live.
        String dev = getIntent().getStringExtra("dev");
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");

        mPaymentForm = findViewById(R.id.checkout_card_form);
        mPaymentForm.setFormListener(mFormListener)
        .setEnvironment(dev.equalsIgnoreCase("true") ? Environment.SANDBOX : Environment.LIVE)
        .setKey(dev.equalsIgnoreCase("true") ? "pk_test_YOUR_SANDBOX_PUBLIC_KEY" : "pk_YOUR_LIVE_PUBLIC_KEY");
    }

    /**
     * The alert cannot be cancelled, so the user must press OK. The activity stays open, so the
     * form can be submitted again.
     */
    private void displayMessage(final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Dismiss the dialog.
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * As a field initialiser it is built before onCreate runs, so it is ready when passed to
     * setFormListener. onFormSubmit sets the not-touchable flag, and every other callback clears
     * it.
     */
    private final PaymentForm.PaymentFormCallback mFormListener = new PaymentForm.PaymentFormCallback() {
        @Override
        public void onFormSubmit() {
            // Block touches while the token request is running.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mProgressDialog.show();
        }

        @Override
        public void onTokenGenerated(CardTokenisationResponse cardTokenisationResponse) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mProgressDialog.dismiss();
            // Response contains your token in the event of success.
            mPaymentForm.clearForm();

            Intent intent = new Intent();
            intent.putExtra("token", cardTokenisationResponse.getId());
            setResult(CHECKOUT_MODULE_RESPONSE_CODE, intent);

            // pass to react native
            if(CheckoutFramesModule.reactCallback!=null){
                CheckoutFramesModule.reactCallback.invoke(cardTokenisationResponse.getId());
                CheckoutFramesModule.reactCallback = null;
            }
            finish();
        }

        @Override
        public void onError(CardTokenisationFail cardTokenisationFail) {
            // Token generation was unsuccessful.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mProgressDialog.dismiss();
            // The form stays in place after the failure message, so the user can correct the card
            // and retry.
            displayMessage("Token Error", cardTokenisationFail.getMessage());
        }

        @Override
        public void onNetworkError(VolleyError volleyError) {
            // An error occurred when trying to communicate with the Frames Servers.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mProgressDialog.dismiss();
            // String.valueOf turns the error into text through toString, and gives "null" if the
            // error is null.
            displayMessage("Network Error", String.valueOf(volleyError));
        }

        @Override
        public void onBackPressed() {
            // Clears the touch block in case back is pressed after a submit.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Intent intent = new Intent();
            intent.putExtra("close", true);
            setResult(CHECKOUT_MODULE_RESPONSE_CODE, intent);
            // pass to react native
            if(CheckoutFramesModule.reactCallback!=null){
                // An empty string tells React Native that the form closed without a token.
                CheckoutFramesModule.reactCallback.invoke("");
                CheckoutFramesModule.reactCallback = null;
            }
            finish();
        }
    };
}
