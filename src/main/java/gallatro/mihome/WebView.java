package gallatro.mihome;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebViewClient;

/**
 * Shows the web page named by the "url" extra (IFTTT, About, help pages, links in push messages);
 * links on the page open in the same view.
 */
public class WebView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.webkit.WebView webView = new android.webkit.WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
