/*
 * Fills in and sends an offline deposit form, or an offline settlement form when the SETTLEMENT
 * argument is true. onCreateView wires the views and, in settlement mode, prefills the amount. It
 * then starts a bank-list request and a withdrawal-status request, whose callbacks receive this
 * fragment. The bank dialog records the chosen bankCode. The attach dialog hands the choice to
 * ImagePickerCallback, and onActivityResult records slipUri. submit checks bankCode and the
 * amount, base64-encodes the slip and posts everything, including trustAccount, in one call.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ApiClient;
import app.listeners.BankListCallback;
import app.listeners.CashWithdrawalCallback;
import app.listeners.ImagePickerCallback;
import app.ui.dialogs.SelectionDialog;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.gson.SettlementInfoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline deposit (or, from "Offline Settlement", offline settlement of the given settlement items):
 * bank choice from the broker's bank list, amount, and a photo of the bank-in slip from the camera or
 * the gallery. MainActivity forwards the camera and gallery results to onActivityResult. Submit sends
 * them with the trust account to the broker.
 */
public class OfflineDepositFragment extends BaseFragment {

    /**
     * Each row is read as item[0], the name shown, and item[1], the code stored in bankCode.
     */
    public List<String[]> bankList = new ArrayList<>();
    public View progressView;
    public String trustAccount;
    /**
     * onActivityResult compares requestCode against these two fields, so whatever launches the
     * camera or gallery must use the same values.
     */
    public int cameraRequestCode = 301;
    public int galleryRequestCode = 302;
    public SelectionDialog imageSourceDialog;
    public SelectionDialog bankDialog;
    public TextView bankText;
    public EditText amountEdit;
    public ImageView slipImage;
    public boolean settlementMode;
    /**
     * Stays null until a bank is picked; submit refuses to send while it is null.
     */
    public String bankCode;
    /**
     * Stays null when no slip is attached; submit then sends an empty string.
     */
    public Uri slipUri;

    public static OfflineDepositFragment newInstance(boolean settlement, ArrayList<SettlementInfoItem> settlementData) {
        OfflineDepositFragment fragment = new OfflineDepositFragment();
        Bundle args = new Bundle();
        args.putBoolean("SETTLEMENT", settlement);
        args.putParcelableArrayList("SETTLEMENT_DATA", settlementData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offline_deposit, container, false);
        bankText = (TextView) view.findViewById(R.id.deposit_bank);
        amountEdit = (EditText) view.findViewById(R.id.deposit_amount);
        slipImage = (ImageView) view.findViewById(R.id.deposit_image);
        progressView = view.findViewById(R.id.deposit_progress);

        // A fragment with no arguments acts as a plain deposit.
        settlementMode = getArguments() != null && getArguments().getBoolean("SETTLEMENT");
        if (settlementMode) {
            ArrayList<SettlementInfoItem> data = getArguments().getParcelableArrayList("SETTLEMENT_DATA");
            // The amount is prefilled only when the settlement list was supplied.
            if (data != null)
                amountEdit.setText(SettlementListingFragment.total(data));
        }
        activity.titleText.setText(settlementMode ? "Offline Settlement" : "Deposit");

        bankText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is rebuilt on every click from the current bankList, so a list that
                // arrives late is still shown.
                bankDialog = new SelectionDialog(activity, bankList, new SelectionDialog.Listener() {
                    @Override
                    public void onItemSelected(int position, String[] item) {
                        bankText.setText(item[0]);
                        bankCode = item[1];
                        // The listener uses the field, which is assigned before the dialog is
                        // shown and so before any selection can fire.
                        bankDialog.dismiss();
                    }
                }, false);
                bankDialog.title = "Bank";
                bankDialog.show();
            }
        });
        view.findViewById(R.id.deposit_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String[]> rows = new ArrayList<>();
                rows.add(new String[]{"Camera", "camera", "0"});
                rows.add(new String[]{"Gallery", "gallery", "0"});
                imageSourceDialog = new SelectionDialog(activity, rows, new ImagePickerCallback(OfflineDepositFragment.this), false);
                imageSourceDialog.title = "Attach bank-in slip";
                imageSourceDialog.show();
            }
        });

        view.findViewById(R.id.deposit_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // The progress view shown here is hidden in this class only by submit's callbacks.
        new ApiClient(activity).requestBankList(new BankListCallback(this));
        progressView.setVisibility(View.VISIBLE);
        new ApiClient(activity).requestWithdrawalStatus(new CashWithdrawalCallback(this));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick keeps the previous slip.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == cameraRequestCode)
            slipUri = activity.cameraImageUri;
        else if (requestCode == galleryRequestCode && data != null)
            slipUri = data.getData();
        slipImage.setImageURI(slipUri);
    }

    /** Sends the form; without a bank or an amount above zero it says so and sends nothing. */
    public void submit() {
        String amount = amountEdit.getText().toString().trim();
        if (bankCode == null) {
            showMessage("Please select a bank.");
            return;
        }
        // Accepts digits with an optional point and decimals, or a point followed by digits. "10",
        // "10." and ".5" pass; "-5", "1,000" and "" fail. "0.00" passes the pattern but is then
        // rejected as zero. The trimmed text, not the parsed number, is what gets sent.
        if (!amount.matches("\\d+\\.?\\d*|\\.\\d+") || Double.parseDouble(amount) == 0) {
            showMessage("Please enter the amount.");
            return;
        }
        String slip = "";
        // The whole stream is read and encoded with NO_WRAP, giving a single line. A read failure
        // stops the submit before anything is sent.
        try {
            if (slipUri != null)
                slip = Base64.encodeToString(ApiClient.readBytes(activity.getContentResolver().openInputStream(slipUri)), Base64.NO_WRAP);
        } catch (IOException e) {
            showMessage("The bank-in slip can't be read.");
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        new ApiClient(activity).submitDeposit(settlementMode, bankCode, amount, slip, trustAccount, new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                progressView.setVisibility(View.GONE);
                // The progress view is hidden either way, but the message and the step back happen
                // only while attached and with a live session.
                if (isAdded() && !isSessionExpired(response)) {
                    showMessage(response);
                    activity.onBackPressed();
                }
            }

            @Override
            public void onFailure(String message) {
                progressView.setVisibility(View.GONE);
                showFailure(message, null);
            }

            @Override
            public void onError(Throwable error) {
                progressView.setVisibility(View.GONE);
                showFailure(null, error);
            }
        });
    }
}
