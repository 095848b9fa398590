/*
 * Shows the page given in the "URL" extra in a WebView with JavaScript on, keeping followed links
 * inside the same view; the toolbar back image finishes the activity.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import net.alvolia.meetyou.R;

public class WebViewDetailsActivity extends AppCompatActivity {

    private WebView webView;
    private ImageView backButton;
    private String url;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_details);

        url = getIntent().getStringExtra("URL");
        backButton = (ImageView) findViewById(R.id.toolbar_back);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        webView = (WebView) findViewById(R.id.webview);
        webView.getTitle();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();             }
        });

        //通过webView打开超链接
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation in this WebView rather
                // than handing the URL to another app.
                view.loadUrl(url);
                return true;
            }
        });

        //设置JavaScript可用
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url);
    }
}
