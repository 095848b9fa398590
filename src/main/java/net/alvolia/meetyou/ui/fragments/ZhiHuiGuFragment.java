/*
 * Shows a web page in a WebView. The page is built from Consts.ZHIHUIGU plus the user's credential
 * as the ctoken parameter, and is loaded when a ZHIHUIGU_REFRESH broadcast arrives. Links to any
 * other address open GuildIntroductionActivity instead of navigating in place. A JavaScript bridge
 * named jsObj lets the page start QR scanning and read the credential.
 */
package net.alvolia.meetyou.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.ui.activities.MipcaActivityCapture;
import net.alvolia.meetyou.utils.Consts;

public class ZhiHuiGuFragment extends Fragment {

	String url;
	private WebView webView;
	private TextView titleView;
	/**
	 * Becomes true only after a load with a non-empty credential and an existing WebView; it
	 * decides whether a null broadcast message loads the page.
	 */
	private boolean urlLoaded;
	private TiBroadcastListener broadcastListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            if (msg == null){
                if (!urlLoaded){
                    buildUrlAndLoad();
                }
            }
            else {
                buildUrlAndLoad();
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TiBroadcast.registerBroadcastListener(TiBroadcastType.ZHIHUIGU_REFRESH,broadcastListener);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View guView = inflater.inflate(R.layout.fragment_zhihuigu, container, false);
		webView = (WebView) guView.findViewById(R.id.webview);
		titleView = (TextView) guView.findViewById(R.id.toolbar_mid_title);
		return guView;
	}

	private void buildUrlAndLoad(){
		String credential = HuiyouApplication.getUserCredential();
		// Nothing happens and urlLoaded stays false when there is no credential or the view has
		// not been created yet, so a later broadcast can try again.
		if (credential != null && !credential.equals("") && webView != null) {
			url = Consts.ZHIHUIGU + "ctoken=" + credential;
			setupWebView();
			urlLoaded = true;
		}

	}
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(){
		try {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true keeps the WebView from handling the link itself. The
					// fragment's own URL is reloaded in place, and every other URL goes to a new
					// activity under the "_URL" extra.
					if (!ZhiHuiGuFragment.this.url.equals(url)) {
						Intent i = new Intent(getContext(),GuildIntroductionActivity.class);
						i.putExtra("_URL",url);
						startActivity(i);
					}else
						webView.loadUrl(ZhiHuiGuFragment.this.url);
					return true;
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view,title);
					// The toolbar title follows the page title each time one is received.
					titleView.setText(title);
				}
			});
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.addJavascriptInterface(new NativeJavaScriptInterface(),"jsObj");
			webView.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.ZHIHUIGU_REFRESH,broadcastListener);

	}

	public class NativeJavaScriptInterface {
		@JavascriptInterface
		public void scanQRCode() {
			Intent i = new Intent(getContext(), MipcaActivityCapture.class);
			startActivity(i);
		}
		@JavascriptInterface
		public String getToken(){
			String credential = HuiyouApplication.getUserCredential();
			// The page gets an empty string when there is no credential, never null.
			return credential==null ? "" : credential;
		}
	}
}
