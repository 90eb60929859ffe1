/*
 * Collects card details, checks them on Proceed and returns the caller's extras with the card
 * added. onClick reads and normalises the five fields and validates them in order. If all pass, it
 * writes CardNo, CardHolder, CardExp and CardCVV2 into the extras and finishes with RESULT_OK;
 * back finishes with result -999 instead.
 */
package com.obsaria.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.briletia.msebroker_sgt.activities.R;

import app.common.util.DateFormatter;

/** Card form shown before the gateway page (cardPageEnabled, method CC); returns the payment extras with the card. */
public class CardEntryActivity extends Activity implements View.OnClickListener {
    public EditText cardNoText, holderText, monthText, yearText, cvvText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_entry);
        cardNoText = (EditText) findViewById(R.id.cardNoText);
        holderText = (EditText) findViewById(R.id.cardHolderText);
        monthText = (EditText) findViewById(R.id.cardExpMonthText);
        yearText = (EditText) findViewById(R.id.cardExpYearText);
        cvvText = (EditText) findViewById(R.id.cardCvvText);
        findViewById(R.id.cardProceedButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Bundle extras = getIntent().getExtras();
        // Spaces are dropped, so "1234 5678 9012 3456" is checked as 16 digits against the 12 to
        // 19 digit rule.
        String cardNo = cardNoText.getText().toString().replace(" ", "");
        String holder = holderText.getText().toString().trim();
        String month = monthText.getText().toString();
        String year = yearText.getText().toString();
        String cvv = cvvText.getText().toString();
        // The checks short-circuit: only the first failing field gets its error, and the fields
        // after it keep whatever error they showed before. In the CVV check && binds tighter than
        // ||, so an empty CVV passes only when the extras' CVVOptional is true.
        if (!valid(cardNoText, cardNo.matches("\\d{12,19}"), R.string.sdk_card_no_error)
                || !valid(holderText, !holder.isEmpty(), R.string.sdk_card_holder_error)
                || !valid(monthText, month.matches("0?[1-9]|1[0-2]") && year.matches("\\d{2}"), R.string.sdk_card_exp_error)
                || !valid(cvvText, cvv.matches("\\d{3,4}") || cvv.isEmpty() && extras.getBoolean("CVVOptional"), R.string.sdk_card_cvv_error)) {
            return;
        }
        extras.putString("CardNo", cardNo);
        extras.putString("CardHolder", holder);
        // Month "3" and year "27" give "202703": the year gets "20" in front, and a one-digit
        // month gets a leading zero.
        extras.putString("CardExp", "20" + year + (month.length() == 1 ? "0" + month : month));
        extras.putString("CardCVV2", cvv);
        setResult(RESULT_OK, new Intent().putExtras(extras));
        finish();
    }

    private boolean valid(EditText field, boolean ok, int error) {
        // A passing check also clears any earlier error on the field.
        field.setError(ok ? null : getString(error));
        return ok;
    }

    @Override
    public void onBackPressed() {
        setResult(-999, DateFormatter.buildResultIntent(-999, "Buyer cancelled", ""));
        finish();
    }
}
