/* Stand-in for the Checkout card form SDK (not served), a billing service: the card form; it answers unpaid. */
package com.checkout.android_sdk;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.checkout.android_sdk.Response.CardTokenisationFail;
import com.checkout.android_sdk.Response.CardTokenisationResponse;
import com.checkout.android_sdk.Utils.Environment;

import java.util.UUID;

/**
 * A card field, a pay button and a back button. Pay submits the form and, as nothing is paid here,
 * the card is refused; only test code sets {@code paid}, and then pay makes a card token.
 */
public class PaymentForm extends LinearLayout {

    public interface PaymentFormCallback {
        void onFormSubmit();

        void onTokenGenerated(CardTokenisationResponse response);

        void onError(CardTokenisationFail error);

        void onNetworkError(VolleyError error);

        void onBackPressed();
    }

    private static boolean paid;

    private final EditText cardField;
    private PaymentFormCallback listener;
    private Environment environment;
    private String key;

    public PaymentForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        cardField = new EditText(context);
        cardField.setHint("Card number");
        cardField.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(cardField);
        Button pay = new Button(context);
        pay.setText("Pay");
        pay.setOnClickListener(v -> submit());
        addView(pay);
        Button back = new Button(context);
        back.setText("Back");
        back.setOnClickListener(v -> listener.onBackPressed());
        addView(back);
    }

    public PaymentForm setFormListener(PaymentFormCallback listener) {
        this.listener = listener;
        return this;
    }

    public PaymentForm setEnvironment(Environment environment) {
        this.environment = environment;
        return this;
    }

    public PaymentForm setKey(String key) {
        this.key = key;
        return this;
    }

    public void clearForm() {
        cardField.setText("");
    }

    private void submit() {
        listener.onFormSubmit();
        if (paid) {
            listener.onTokenGenerated(new CardTokenisationResponse("tok_" + UUID.randomUUID().toString().replace("-", "")));
        } else {
            listener.onError(new CardTokenisationFail("The card was refused: no payment is taken here"));
        }
    }
}
