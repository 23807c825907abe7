package app.util;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import belvitra.localizer.R;
import belvitra.localizer.activities.InformationActivity;

//Extends Webview client to manage webview lifecycle
public class InformationWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView webView, String newUrl) {
        super.onPageFinished(webView, newUrl);

        // This writes straight to InformationActivity's static views, so those must be set before
        // any page loads.
        InformationActivity.titleView.setText(webView.getTitle().toString());
        InformationActivity.loadingBar.setVisibility(View.GONE);
        InformationActivity.stopReloadButton.setContentDescription("reload");
        InformationActivity.stopReloadButton.setImageResource(R.mipmap.ic_reload);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The loading state shown here is undone by onPageFinished, so both must switch bar,
        // description and icon together.
        InformationActivity.titleView.setText(view.getTitle() != null ? view.getTitle() : "");
        InformationActivity.loadingBar.setVisibility(View.VISIBLE);
        InformationActivity.stopReloadButton.setContentDescription("stop");
        InformationActivity.stopReloadButton.setImageResource(R.mipmap.ic_stop);
    }

    //when the user click a link from a page, it will be opened inside this webview and not in browser.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true after loadUrl keeps WebView from loading the url a second time itself.
        view.loadUrl(url);
        return true;
    }
}
