/*
 * Shows one web page chosen by pageIndex, or a bundled error page when neither a Wi-Fi nor a
 * mobile connection is up. The caller sets pageIndex through setIndex before the view is created,
 * and it is saved and restored when the fragment is recreated. Links followed from the page open
 * in WebViewDetailsActivity instead of here. A JavaScript bridge reports the page's scroll offset,
 * which the touch listener uses to keep the parent from taking touches in the page's top band.
 */
package net.alvolia.meetyou.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.ui.activities.WebViewDetailsActivity;

@SuppressLint("SetJavaScriptEnabled")
public class MainFragment extends Fragment {
    private WebView webView;
    private int pageIndex;
    private volatile int scrollY;

    /**
     * True when any network reported as WIFI or MOBILE is connected; all other network types are
     * ignored.
     */
    private boolean isNetworkConnected() {
        boolean connected=false;//接入网络标识
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[]netInfo= cm.getAllNetworkInfo();
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        for(NetworkInfo ni :netInfo){
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        connected = haveConnectedWifi || haveConnectedMobile;
        return connected;
    }

    public void setIndex(int i) {
        this.pageIndex = i;
    }

    // Keeps the parent from intercepting touches in the top band of the page (scaled by the web view zoom)
    private View.OnTouchListener touchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Both sides are scaled by the zoom. With scale 2 and scrollY 40 the test is y − 80 <
            // 260, so touches above y 340 count. Every branch returns false, so the web view still
            // handles the touch itself.
            if (event.getY() - scrollY * webView.getScale() < 130 * webView.getScale()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    default:
                }
                return false;
            } else
                return false;
        }
    };

    /**
     * Registered as jsObject; page script reports its vertical scroll offset through
     * JsCallAndroid.
     */
    public class JSObject {
        private Context context;

        public JSObject(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void JsCallAndroid(float y) {
            // Bridge calls arrive off the UI thread, which is why scrollY is volatile; any
            // fraction is dropped.
            scrollY = (int) y;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        if (isNetworkConnected()) {
            // Values other than 1 to 3 load nothing while online, leaving the view blank.
            switch (pageIndex) {
                case 1:
                    loadPage(Consts.HTTP_URL + "hy/htmloutput/s.html?type=1&subjectid=1");
                    break;
                case 2:
                    loadPage(Consts.HTTP_URL + "hy/htmloutput/s.html?type=1&subjectid=2");
                    break;
                case 3:
                    loadPage(Consts.HTTP_URL + "h5/gifthtml/index.html");
                    break;
            }
        } else {
            // JavaScript is only enabled in loadPage, so the error page loads with it off.
            webView.loadUrl("file:///android_asset/error.html");
        }
        webView.setOnTouchListener(touchListener);
        JSObject jsInterface=new JSObject(getContext());
        webView.addJavascriptInterface(jsInterface,"jsObject");
        return view;
    }

    private void loadPage(String url) {
        // Any navigation the page starts is handed to openDetails and cancelled here by returning
        // true; the direct loadUrl below does not go through this callback.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openDetails(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
             }

            @Override
            public void onLoadResource(WebView view, final String url) {
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the index set through setIndex, keeping the current value when none was
            // saved.
            pageIndex = savedInstanceState.getInt("pageIndex", pageIndex);
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pageIndex", pageIndex);
    }

    @Override
    public void onPause() {


        super.onPause();
    }

    private void openDetails(String strUrl) {
        Intent i = new Intent(getContext(), WebViewDetailsActivity.class);
        i.putExtra("URL", strUrl);
        getContext().startActivity(i);
    }
}
