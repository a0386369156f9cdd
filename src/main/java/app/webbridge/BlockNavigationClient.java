/*
 * Keeps a WebView on its current page by reporting every page-started navigation as handled, so no
 * link or redirect loads.
 */
package app.webbridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Blocks every navigation the page requests.
public final class BlockNavigationClient extends WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
    }
}
