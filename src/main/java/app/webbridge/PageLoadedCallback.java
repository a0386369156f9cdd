package app.webbridge;

import android.webkit.ValueCallback;

// kind 1: the page's answer to LoadingTimeoutCheck (owner): "true" means its content is rendered;
// the check (payload) then runs again.
public final class PageLoadedCallback implements ValueCallback<String> {
    public final Object owner;
    public final int kind;
    public final Object payload;

    public PageLoadedCallback(Object owner, int kind, Object payload) {
        this.owner = owner;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onReceiveValue(String value) {
        LoadingTimeoutCheck check = (LoadingTimeoutCheck) owner;
        if ("true".equals(value)) check.activity.pageLoaded = true;
        check.activity.webView.postDelayed((Runnable) payload, 200);
    }
}
