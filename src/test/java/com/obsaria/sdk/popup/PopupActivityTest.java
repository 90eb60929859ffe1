/*
 * Checks that PopupActivity loads its URL extra and, once that page has finished, loads a script
 * that mentions sdk:close_pop. An ordinary page start leaves the activity open, while a page start
 * for sdk:close_pop or the chrome client's onCloseWindow finishes it.
 */
package com.obsaria.sdk.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    @Test
    public void popupShowsItsUrlAndClosesOnWindowClose() {
        String url = "http://127.0.0.1:8383/Payment.aspx?popup=1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupActivity.class).putExtra("URL", url);
        PopupActivity a = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(a.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        client.onPageFinished(a.webView, url);
        assertTrue(shadowOf(a.webView).getLastLoadedUrl().contains("sdk:close_pop"));
        client.onPageStarted(a.webView, url, null);
        assertFalse(a.isFinishing());
        client.onPageStarted(a.webView, "sdk:close_pop", null);
        assertTrue(a.isFinishing());

        // A fresh activity is built so the onCloseWindow path is tested on one that has not
        // already finished.
        a = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        shadowOf(a.webView).getWebChromeClient().onCloseWindow(a.webView);
        assertTrue(a.isFinishing());
    }
}
