/*
 * Covers the payment menus of a logged-in MainActivity against the broker stub. This includes
 * depositing with a bank, an amount and a slip image, viewing deposit and settlement status
 * details, and paying what is owed offline or through PaymentActivity. It also covers the
 * settlement filter, picking a slip from camera or gallery, and the bank list and withdrawal
 * callbacks. call() posts forms to the stub, while order() and trade() create matched contracts by
 * pairing the app's session with a second account. tap(), menu() and pick() perform a click, let
 * pending work run, and return the screen or started intent that follows.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.utils.FormatUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import app.data.DataStore;
import app.listeners.BankListCallback;
import app.listeners.CashWithdrawalCallback;
import app.ui.dialog.AttachmentDialog;
import app.ui.dialogs.MessageDialog;
import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.Harness;
import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.gson.PaymentStatusListObject;
import com.briletia.msebroker_sgt.activities.api.parser.gson.PaymentStatusListObject.DepositInfoItem;
import com.briletia.msebroker_sgt.activities.api.parser.gson.SettlementInfoItem;
import com.obsaria.sdk.payment.PaymentActivity;
import com.obsaria.sdk.payment.PaymentActivityTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BrokerStub;

@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest {

    /** A form POST to the broker stub; the reply. */
    static String call(String path, String... kv) throws IOException {
        // Unlike the '&' prefix-and-drop approach, the separator is added only from the second
        // pair on, so an empty kv sends an empty body. The port comes from
        // BrokerStub.DEFAULT_PORT.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BrokerStub.DEFAULT_PORT + "/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String order(String sid, String pin, String side) throws IOException {
        // The empty key carries "neworderadvanced" as its value, so the body begins
        // "=neworderadvanced&sid=...". The third "*" field of that reply is the order number, and
        // the confirm reply is returned.
        String no = call("trade", "", "neworderadvanced", "sid", sid, "pwd", FormatUtils.encrypt(pin, "MsfRhjtryLvGrm62"), "orderType", side,
                "sCode", "7113", "lot", "1", "price", "1.01",
                "orderdate", LocalDate.now(BrokerStub.clock).format(DateTimeFormatter.BASIC_ISO_DATE)).split("\\*")[2];
        return call("trade", "", "confirmorder", "sid", sid, "ordno", no);
    }

    /** DEMO01 (the app's session) buys ("B") or sells one lot matched against DEMO02: a P or S contract. */
    static void trade(MainActivity activity, String side) throws IOException {
        String other = call("login", "u", "DEMO02", "p", FormatUtils.encrypt("demo5678", "MsfRhjtryLvGrm62")).split("\\|")[1];
        // The second account's opposite order goes in first, so the app's order can match at once.
        // A match is checked by "*1*" in the confirm reply.
        order(other, "567890", side.equals("B") ? "S" : "B");
        assertTrue(order(PreferenceStore.getInstance(activity).getSessionId(), "123456", side).contains("*1*"));
    }

    /**
     * Clicks the row by position, using the position as its id too, and runs pending work. It
     * returns the current fragment only when the list belongs to MainActivity, and null otherwise.
     */
    static Object tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        Harness.idle();
        return list.getContext() instanceof MainActivity ? Harness.current((MainActivity) list.getContext()) : null;
    }

    /**
     * Clicks the menu item by id and casts the shown fragment, so a menu id that opens another
     * screen fails with ClassCastException.
     */
    static PaymentFragment menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        Harness.idle();
        return (PaymentFragment) Harness.current(activity);
    }

    static String title(MainActivity activity) {
        return activity.titleText.getText().toString();
    }

    @Test
    public void paymentMenuOpensDepositAndPaymentStatusDetails() throws Exception {
        MainActivity activity = Harness.loggedIn();
        // Menu 8 opens the three-entry payment menu. Detaching and re-attaching rebuilds the view,
        // and the list must then be filled again from items.
        PaymentFragment payment = menu(activity, 8);
        assertEquals(Arrays.asList("Deposit", "Settlement", "Payment Status"), payment.items);
        activity.getSupportFragmentManager().beginTransaction().detach(payment).attach(payment).commitNow();
        assertEquals(3, payment.paymentList.getCount());
        OfflineDepositFragment deposit = (OfflineDepositFragment) tap(payment.paymentList, 0);
        assertEquals("Deposit", title(activity));
        // Banks and the trust account load asynchronously, so both are waited for before the bank
        // picker is used.
        Harness.waitFor("banks and trust account", () -> deposit.bankList.size() == 5 && deposit.trustAccount != null);
        assertEquals("TA-5001-0001", deposit.trustAccount);
        deposit.bankText.performClick();
        tap(deposit.bankDialog.listView, 1);
        assertEquals("CIMB Bank", deposit.bankText.getText().toString());
        deposit.amountEdit.setText("250.5");
        // Row 1 of the source dialog is the gallery. The result carries a URI whose stream is a
        // registered PNG, giving the deposit a slip.
        shadowOf(activity).receiveResult(pick(deposit, 1).intent, Activity.RESULT_OK,
                new Intent().setData(image(activity, "content://gallery/slip/8")));
        deposit.getView().findViewById(R.id.deposit_submit).performClick();
        Harness.waitFor("the payment menu", () -> Harness.current(activity) == payment);
        // The reference is cut out of a toast of the form "Deposit X submitted.". If the toast has
        // another form, no status row matches and slip stays -1, so get(-1) throws.
        String ref = ShadowToast.getTextOfLatestToast().replaceAll("Deposit (\\w+) submitted\\.", "$1");

        assertEquals("Payment", title(activity));
        assertEquals(3, payment.items.size());
        PaymentStatusFragment status = (PaymentStatusFragment) tap(payment.paymentList, 2);
        Harness.waitFor("deposits", () -> status.listView.getAdapter() != null);
        int slip = -1;
        for (int i = 0; i < status.items.size(); i++)
            if (((DepositInfoItem) status.items.get(i)).refNo.equals(ref))
                slip = i;
        DepositInfoItem item = (DepositInfoItem) status.items.get(slip);
        // The amount typed as "250.5" comes back with two decimals, and the new deposit is still
        // Pending.
        assertEquals(Arrays.asList("250.50", "Pending", "CIMB Bank"), Arrays.asList(item.amount, item.status, item.depositBank));
        PaymentStatusInfoFragment info = (PaymentStatusInfoFragment) tap(status.listView, slip);
        // A deposit's detail has 22 rows, with the reference at row 2 and the slip attachment at
        // row 18. A settlement's detail has 26 rows, with the stock name at row 6.
        assertEquals(22, info.adapter.getCount());
        assertEquals(item.refNo, info.adapter.items.get(2).get("value"));
        info.adapter.getView(18, null, info.infoList).findViewById(R.id.fileattachment_ic).performClick();
        AttachmentDialog dialog = (AttachmentDialog) ShadowDialog.getLatestDialog();
        assertEquals(item.imageURL, dialog.filePath);
        Harness.waitFor("the slip image", () -> dialog.imageView.getDrawable() != null);

        activity.onBackPressed();
        Harness.idle();
        // The status_settlement tab switches the status list to mode 1, and the wait also needs
        // the progress bar gone before items are read.
        status.getView().findViewById(R.id.status_settlement).performClick();
        Harness.waitFor("settlements", () -> status.mode == 1 && status.progressBar.getVisibility() == View.GONE);
        PaymentStatusListObject.SettlementInfoItem settled = (PaymentStatusListObject.SettlementInfoItem) status.items.get(0);
        info = (PaymentStatusInfoFragment) tap(status.listView, 0);
        assertEquals(26, info.adapter.getCount());
        assertEquals(settled.StkName, info.adapter.items.get(6).get("value"));
    }

    @Test
    public void makePaymentSettlesWhatIsOwedOfflineOrOnline() throws Exception {
        MainActivity activity = Harness.loggedIn();
        trade(activity, "B");
        trade(activity, "S");
        String sid = PreferenceStore.getInstance(activity).getSessionId();
        // Sums the amounts of every "P" contract the stub lists for the session and formats the
        // total with two decimals. For example, "101.00" and "5.50" give "106.50", which both
        // payment routes must prefill.
        String owed = String.format("%.2f", SettlementListingFragment.parseItems(call("settlements", "sid", sid)).stream()
                .filter(i -> i.contractType.equals("P")).mapToDouble(i -> Double.parseDouble(i.amount)).sum());
        // Menu 3 opens the same PaymentFragment with two settlement entries under the Make Payment
        // title.
        PaymentFragment payment = menu(activity, 3);
        assertEquals(Arrays.asList("Offline Settlement", "Online FPX Settlement"), payment.items);
        assertEquals("Make Payment", title(activity));

        tap(payment.paymentList, 0);
        Harness.waitFor("the offline settlement", () -> Harness.current(activity) instanceof OfflineDepositFragment);
        assertTrue(((OfflineDepositFragment) Harness.current(activity)).settlementMode);
        assertEquals("Offline Settlement", title(activity));
        // The offline route reuses OfflineDepositFragment in settlement mode, with the amount
        // prefilled with what is owed. Going back restores the Make Payment title.
        assertEquals(owed, ((OfflineDepositFragment) Harness.current(activity)).amountEdit.getText().toString());
        activity.onBackPressed();
        Harness.idle();
        assertEquals("Make Payment", title(activity));

        tap(payment.paymentList, 1);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The gateway activity starts after asynchronous work, so the intent is polled for. The
        // one-element array lets the lambda hand the captured intent out.
        Harness.waitFor("the payment screen", () -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        Intent intent = started[0].intent;
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.payment_gateway_url), intent.getStringExtra("PaymentGateway"));
        assertEquals(owed, intent.getStringExtra("Amount"));
        shadow.receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("TxnMessage", "Transaction successful"));
        assertEquals("Transaction successful", ((MessageDialog) ShadowDialog.getLatestDialog()).message);
        // A cancelled result with no data gives a message carrying status 0, the value of
        // Activity.RESULT_CANCELED.
        shadow.receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("Payment not completed (status 0).", ((MessageDialog) ShadowDialog.getLatestDialog()).message);

        // paid at the gateway: the purchases leave the settlement list and Payment Status lists the payment
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // Drives the gateway activity built from the same intent through PaymentActivityTest's
        // helpers until the stub records the payment.
        PaymentActivityTest.follow(PaymentActivityTest.fetch(shadowOf(pay.webView).getLastLoadedUrl())[1], "apay");
        SettlementListingFragment settlement = (SettlementListingFragment) tap(menu(activity, 8).paymentList, 1);
        Harness.waitFor("the settlements", () -> settlement.progressBar.getVisibility() == View.GONE);
        // After payment, only "S" contracts remain, and the last settlement status item carries
        // the intent's PaymentID with status Paid.
        assertTrue(settlement.adapter.items.stream().allMatch(i -> i.contractType.equals("S")));
        activity.onBackPressed();
        Harness.idle();
        PaymentStatusFragment status = (PaymentStatusFragment) tap(((PaymentFragment) Harness.current(activity)).paymentList, 2);
        status.getView().findViewById(R.id.status_settlement).performClick();
        Harness.waitFor("settlements", () -> status.mode == 1 && status.progressBar.getVisibility() == View.GONE);
        PaymentStatusListObject.SettlementInfoItem paid = (PaymentStatusListObject.SettlementInfoItem) status.items.get(status.items.size() - 1);
        assertEquals(Arrays.asList(intent.getStringExtra("PaymentID"), "Paid"), Arrays.asList(paid.refNo, paid.StatusDesc));
    }

    @Test
    public void settlementFilterKeepsOneContractTypeOrAll() throws Exception {
        MainActivity activity = Harness.loggedIn();
        trade(activity, "B");
        trade(activity, "S");
        SettlementListingFragment settlement = (SettlementListingFragment) tap(menu(activity, 8).paymentList, 1);
        Harness.waitFor("the settlements", () -> settlement.adapter.getCount() > 0);
        // settlementItems is static state read straight after the list loads, and it holds every
        // contract whatever filter is applied.
        List<SettlementInfoItem> all = SettlementListingFragment.settlementItems;
        assertEquals(all.size(), settlement.adapter.getCount());
        for (String[] type : new String[][]{{"Purchase", "P"}, {"Sale", "S"}}) {
            settlement.filterLabel.performClick();
            // Filter row 1 keeps "P" contracts and row 2 keeps "S" contracts. Each must relabel
            // the filter, and the adapter must hold exactly the matching contracts.
            tap(settlement.filterDialog.listView, type[1].equals("P") ? 1 : 2);
            assertEquals(type[0], settlement.filterLabel.getText().toString());
            long kept = all.stream().filter(i -> i.contractType.equals(type[1])).count();
            assertTrue(kept > 0);
            assertEquals(kept, settlement.adapter.getCount());
            for (SettlementInfoItem i : settlement.adapter.items)
                assertEquals(type[1], i.contractType);
        }
        settlement.filterLabel.performClick();
        assertEquals("1", settlement.filterDialog.rows.get(2)[2]);
        // Row 0 restores the full list. The static list's size is unchanged, so filtering only
        // narrows the adapter.
        tap(settlement.filterDialog.listView, 0);
        assertEquals(all.size(), settlement.adapter.getCount());
        assertEquals(all.size(), SettlementListingFragment.settlementItems.size());
    }

    /** Picks a row of the image source dialog; the intent started, if any. */
    static ShadowActivity.IntentForResult pick(OfflineDepositFragment deposit, int row) {
        deposit.getView().findViewById(R.id.deposit_attach).performClick();
        tap(deposit.imageSourceDialog.listView, row);
        assertFalse(deposit.imageSourceDialog.isShowing());
        // getNextStartedActivityForResult removes the intent it returns, so each pick() sees only
        // the intent its own tap started, or null if none was started.
        return shadowOf(deposit.activity).getNextStartedActivityForResult();
    }

    static Uri image(MainActivity activity, String uri) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2x2 PNG is registered as the content stream of the URI, so decoding that URI yields a
        // drawable. Being a ByteArrayInputStream, it can be read only once.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(png.toByteArray()));
        return Uri.parse(uri);
    }

    @Test
    public void slipImageComesBackFromCameraOrGallery() throws Exception {
        MainActivity activity = Harness.loggedIn();
        OfflineDepositFragment deposit = (OfflineDepositFragment) tap(menu(activity, 8).paymentList, 0);
        ShadowActivity shadow = shadowOf(activity);
        // Before the camera permission is granted, row 0 starts a request with code 202. After the
        // grant, it starts the capture intent with cameraRequestCode instead.
        assertEquals(202, pick(deposit, 0).requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult camera = pick(deposit, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(deposit.cameraRequestCode, camera.requestCode);
        assertEquals(activity.cameraImageUri, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera returns no data, so the photo is registered at the activity's cameraImageUri,
        // which the capture intent named as its output.
        image(activity, activity.cameraImageUri.toString());
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertNotNull(deposit.slipImage.getDrawable());

        deposit.slipImage.setImageDrawable(null);
        ShadowActivity.IntentForResult gallery = pick(deposit, 1);
        assertEquals(deposit.galleryRequestCode, gallery.requestCode);
        // A cancelled gallery result leaves the cleared slip empty, and only an OK result with
        // data sets it.
        shadow.receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertNull(deposit.slipImage.getDrawable());
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(image(activity, "content://gallery/slip/7")));
        assertNotNull(deposit.slipImage.getDrawable());
    }

    @Test
    public void withdrawalStatusSetsTrustAccountOrShowsWhy() throws Exception {
        MainActivity activity = Harness.loggedIn();
        OfflineDepositFragment deposit = (OfflineDepositFragment) tap(menu(activity, 8).paymentList, 0);
        Harness.waitFor("banks and trust account", () -> deposit.bankList.size() == 5 && deposit.trustAccount != null);
        // an empty or expired bank list reply is skipped; a new list replaces the banks
        BankListCallback banks = new BankListCallback(deposit);
        banks.onSuccess("");
        banks.onSuccess("SESSEXPD|Your session has expired.");
        banks.onSuccess("{\"BankItemList\":[{\"BankCodeDesc\":\"CIMB Bank\",\"BankCode\":\"CIMB\"}]}");
        assertEquals(1, deposit.bankList.size());
        View submit = deposit.getView().findViewById(R.id.deposit_submit);
        submit.performClick();
        // The bank is checked before the amount. Both an empty amount and "0.00" are refused, and
        // the progress view never shows because nothing is sent.
        assertEquals("Please select a bank.", ShadowToast.getTextOfLatestToast());
        deposit.bankText.performClick();
        tap(deposit.bankDialog.listView, 0);
        for (String amount : new String[]{"", "0.00"}) {
            deposit.amountEdit.setText(amount);
            submit.performClick();
            assertEquals("Please enter the amount.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.GONE, deposit.progressView.getVisibility());
        CashWithdrawalCallback callback = new CashWithdrawalCallback(deposit);

        // The progress view is shown by hand so the test can check that a flag "1" reply hides it
        // and toasts its responseMsg.
        deposit.progressView.setVisibility(View.VISIBLE);
        callback.onSuccess("{\"responseFlag\":\"1\",\"responseMsg\":\"Withdrawal is suspended.\"}");
        assertEquals("Withdrawal is suspended.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, deposit.progressView.getVisibility());
        // Flag "0" takes the trust account from clientInfo.wTrustAccount. Any other flag, or a
        // failure, gives the same retry toast.
        callback.onSuccess("{\"responseFlag\":\"0\",\"clientInfo\":{\"wTrustAccount\":\"TA-2\"}}");
        assertEquals("TA-2", deposit.trustAccount);
        callback.onSuccess("{\"responseFlag\":\"9\"}");
        assertEquals("Failed, Please try again.", ShadowToast.getTextOfLatestToast());
        callback.onFailure("HTTP 500");
        assertEquals("Failed, Please try again.", ShadowToast.getTextOfLatestToast());

        // A reply starting with SESSEXPD returns to the login screen, and the whole reply is kept
        // in DataStore as the session expiry message.
        callback.onSuccess("SESSEXPD|Your session has expired.");
        Harness.waitFor("the login screen", () -> Harness.current(activity) instanceof LoginFragment);
        assertEquals("SESSEXPD|Your session has expired.", DataStore.getInstance(activity).getSessionExpiredMessage());
    }
}
