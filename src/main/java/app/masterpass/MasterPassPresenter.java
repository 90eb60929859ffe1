/*
 * Drives the MasterPassActivity screen for the lightbox flow: it creates the LightboxInteractor
 * with the same params and implements the view callbacks that the interactor calls. Each method
 * casts host to MasterPassActivity, so the host must be one. Content and progress states toggle
 * the activity's web view and progress view, and finishing always pairs setResult with finish.
 */
package app.masterpass;

import app.common.util.DateFormatter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import app.resources.ResourceIds;
import app.webbridge.LightboxClient;

import com.obsaria.sdk.masterpass.MasterPassActivity;

import java.nio.charset.StandardCharsets;

public class MasterPassPresenter implements MasterPassView {
    public LightboxClient interactor;
    public final MasterPassHost host;
    public final Bundle params;

    public MasterPassPresenter(MasterPassHost host, Context context, final Bundle params) {
        this.host = host;
        this.params = params;
        this.interactor = new LightboxInteractor(context, params);
    }

    @Override
    public void loadHtml(String html) {
        final MasterPassActivity activity = (MasterPassActivity) host;
        // The page is passed as base64 of its UTF-8 bytes, so loadData needs no percent-escaping;
        // NO_PADDING drops the trailing '=', so "hi" encodes to "aGk" rather than "aGk=".
        activity.webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
    }

    @Override
    public void showContent() {
        final MasterPassActivity activity = (MasterPassActivity) host;
        activity.progressView.setVisibility(View.GONE);
        activity.webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMessage(String message) {
        final MasterPassActivity activity = (MasterPassActivity) host;
        activity.progressView.setVisibility(View.VISIBLE);
        activity.webView.setVisibility(View.GONE);

        activity.setProgressMessage(message);
    }

    @Override
    public void showNoConnection() {
        Toast.makeText(((MasterPassActivity) host), ResourceIds.eghl_no_internet_connection, Toast.LENGTH_SHORT).show();
        // The same code -5454 goes into the intent and into the activity result.
        final Intent data = DateFormatter.buildResultIntent(-5454, "No Internet connection", "");
        ((MasterPassActivity) host).setResult(-5454, data);
        ((MasterPassActivity) host).finish();
    }

    /**
     * setResult comes before finish so that the caller receives this code and data.
     */
    @Override
    public void finishWithResult(int resultCode, Intent data) {
        ((MasterPassActivity) host).setResult(resultCode, data);
        ((MasterPassActivity) host).finish();
    }
}
