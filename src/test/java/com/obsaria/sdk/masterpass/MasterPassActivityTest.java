/*
 * Checks MasterPassActivity under Robolectric by building it from an Intent whose extras carry two
 * tokens, a checkout id, the callback URL and the lightbox script URL, then calling its WebView
 * client and back dialog directly. The first test reads the HTML the activity handed to the
 * WebView and expects every extra to appear in it. It then expects only the callback URL to be
 * intercepted, with that URL's query copied into the result. The second test presses back twice
 * and answers the dialog once with each button.
 */
package com.obsaria.sdk.masterpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebViewClient;

import com.briletia.msebroker_sgt.activities.Harness;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MasterPassActivityTest {
    /**
     * The same value is passed as the callback extra and used as the prefix of the intercepted
     * URL, so the test only holds while the two are equal.
     */
    private static final String CALLBACK = "http://127.0.0.1/msebroker/masterpass";

    private static MasterPassActivity open() {
        Bundle b = new Bundle();
        b.putString("ReqToken", "req-7");
        b.putString("PairingToken", "pair-7");
        b.putString("MasterPassCheckoutId", "chk-7");
        b.putString("MasterPassLightBoxCallBackURL", CALLBACK);
        // The '#' here also tests how the page is passed to the WebView: the check below splits
        // undecoded data at '#', so a raw '#' in data that is not base64 would cut the script URL
        // short.
        b.putString("MasterPassLightBoxJSURL", "https://lightbox.example/lightbox.js#v2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MasterPassActivity.class).putExtras(b);
        return Robolectric.buildActivity(MasterPassActivity.class, intent).setup().get();
    }

    @Test
    public void lightboxFinishesWith555AndTheCallbackParameters() {
        MasterPassActivity a = open();
        // the page as the WebView reads it: base64, else percent-encoded and cut at '#'
        ShadowWebView.LoadData data = shadowOf(a.webView).getLastLoadData();
        // Base64 data is decoded in full, while other data is split before Uri.decode, so a '#'
        // written as %23 survives and comes back as '#'.
        String html = data.encoding.equals("base64") ? new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8) : Uri.decode(data.data.split("#")[0]);
        assertTrue(html.contains("\"requestToken\": \"req-7\""));
        assertTrue(html.contains("\"pairingRequestToken\": \"pair-7\""));
        assertTrue(html.contains("\"callbackUrl\": \"" + CALLBACK + "\""));
        assertTrue(html.contains("src=\"https://lightbox.example/lightbox.js#v2\""));
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // false means the WebView loads the page itself, which is what any URL that does not start
        // with the callback URL should get.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, "https://masterpass.example/wallet"));
        // true means the activity took the navigation, and the test then expects result code 555
        // with each query parameter copied into the result Intent as a string extra of the same
        // name.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, CALLBACK + "?oauth_token=tok-1&oauth_verifier=ver-1&mpstatus=success"));
        assertEquals(555, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("tok-1", result.getStringExtra("oauth_token"));
        assertEquals("ver-1", result.getStringExtra("oauth_verifier"));
        assertEquals("success", result.getStringExtra("mpstatus"));
    }

    @Test
    public void backDialogKeepsTheLightboxOrCancels() {
        MasterPassActivity a = open();
        // The order matters: after NEGATIVE the loop's next assertFalse expects the activity still
        // running, and only POSITIVE is expected to finish it.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertFalse(a.isFinishing());
            a.onBackPressed();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
            Harness.idle();
        }
        // The test expects -999 together with the message "Buyer cancelled" after the positive
        // button.
        assertEquals(-999, shadowOf(a).getResultCode());
        assertEquals("Buyer cancelled", shadowOf(a).getResultIntent().getStringExtra("TxnMessage"));
    }
}
