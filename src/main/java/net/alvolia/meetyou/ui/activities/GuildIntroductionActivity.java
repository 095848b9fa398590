/*
 * Shows a web page inside the app, starting from the URL given in the "_URL" extra, and adjusts
 * the toolbar's close, cancel and share buttons as the user navigates. There are two share modes.
 * When the "isShared" extra is present, a guild record decoded from it supplies the name, avatar
 * and link used by the guild share popup. Otherwise the share data comes from the page itself:
 * after each load the page's getShareInfo() function is called and the result is kept in
 * shareObject. A JavaScript bridge registered as "jsObj" lets the page start scanning, pick
 * members, clear a guild id and read the user credential. Results of the member picker (request
 * 100) and of the file chooser (request 10000) come back through onActivityResult.
 */
package net.alvolia.meetyou.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.List;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.ShareObject;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiWXShare;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GuildIntroductionActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * Created on first use by showBasicSharePopup. The tv_shared_friend and tv_shared_wechat cases
     * in onClick dismiss it, because those views exist only in its layout.
     */
    private PopupWindow basicSharePopup;
    private ImageView closeButton, cancelButton;
    private View sharePopupView, guildSharePopupView;
    private WebView webView;
    private TextView titleText;
    private ImageView shareButton;
    /**
     * The start URL. It is compared by exact string equality with the current URL to choose the
     * toolbar buttons and the back behaviour. onPageStarted calls equals on it, so it must be
     * non-null once loading begins.
     */
    private String pageUrl;

    private TextView wechatCircleText, wechatFriendText, guildCircleText, guildFriendText;
    private PopupWindow guildSharePopup;
    private TextView friendShareText, wechatShareText;
    /**
     * Set only when the "isShared" extra is present. All four guild share actions in onClick send
     * this link.
     */
    private String guildShareUrl;
    private String avatarUrl = null;
    private String guildName = null;
    private String webTitle;
    private String extraTitle;
    /**
     * Holds the share data parsed from the page's getShareInfo() result. It is null when the page
     * returned nothing usable, and shareToWeChat reads its four fields.
     */
    private ShareObject shareObject;
    private ValueCallback<Uri> uploadCallback;
    /**
     * Holds the WebView's pending file chooser request from onShowFileChooser until
     * onActivityResult answers it. It is cleared after delivery so each request is answered once.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Declared volatile because onPageStarted writes it on the UI thread, while getToken reads it
     * from the thread the WebView uses for JavaScript bridge calls.
     */
    private volatile String currentPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guild_introduction);
        closeButton = (ImageView) findViewById(R.id.toolbar_left_close);
        closeButton.setOnClickListener(this);
        cancelButton = (ImageView) findViewById(R.id.toolbar_left_cancel);
        cancelButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.act_guildintroduction_toolbar_mid_title);
        // The start page. initWebView loads it, and later URLs are compared against it.
        pageUrl = getIntent().getStringExtra("_URL");
        if (getIntent().hasExtra("title")) {
            extraTitle = getIntent().getStringExtra("title");
        }
        shareButton = (ImageView) findViewById(R.id.toolbar_right_shared);
        shareButton.setOnClickListener(this);
        if (getIntent().hasExtra("isShared")) {
            // Decodes the guild record from the extra's bytes. The share button is shown right
            // away because the guild data is enough to share without waiting for the page.
            TiGuildInfo gInfo = TiObjectConverter.getObject(TiGuildInfo.class, getIntent().getByteArrayExtra("isShared"));
            avatarUrl = Consts.PREFIX_AVATAR_THUMB_URL + gInfo.getHeadPic();
            guildName = gInfo.getName();
            shareButton.setVisibility(View.VISIBLE);
            // Builds the guild link from a fixed prefix, the guild id and the logged-in user's id.
            // For example, guild 42 and user 7 give the prefix followed by "id=42&userid=7".
            guildShareUrl = Consts.SHARED_GUILD_INTRODUCTION + "id=" + gInfo.guildId + "&userid=" + LoginInfo.getInstance().userInfo.getId();
        } else {
            // Without guild data the button stays hidden until the page supplies share info in
            // onPageFinished.
            shareButton.setVisibility(View.GONE);
        }
        // Runs after every field above is set, because the WebView callbacks read pageUrl, the
        // intent extras and the buttons.
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        try {
            webView = (WebView) findViewById(R.id._webview);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    //重新加载其它网页或发现一个custom型的url协议，就自己处理，而不走系统的intent处理
                    if (url.startsWith("weixin://wap/pay?")) {
                        //当前为微信支付的处理方法
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any other link loads in this same WebView. The share button is hidden
                        // until onPageStarted or onPageFinished decides whether the new page can
                        // share.
                        shareButton.setVisibility(View.GONE);
                        view.loadUrl(url);
                    }
                    // Returns true in both branches, since each one handles the URL itself and the
                    // WebView must not load it again.
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Records the URL for isOnStartPageOrigin, which controls whether the page can
                    // read the token.
                    currentPageUrl = url;
                    closeButton.setVisibility(View.VISIBLE);
                    // On the exact start URL the close button is hidden and the share button is
                    // restored if guild data exists. On any other page the close button is shown
                    // so the user can leave directly.
                    if (pageUrl.equals(url)) {
                        if (getIntent().hasExtra("isShared"))
                            shareButton.setVisibility(View.VISIBLE);
                        closeButton.setVisibility(View.GONE);
                    } else {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // evaluateJavascript exists only from KitKat on. On older versions share info
                    // is never read and shareObject keeps its previous value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The page must define a global getShareInfo(). The callback receives the
                        // result as JSON-encoded text, and a null or undefined result arrives as
                        // the text null.
                        webView.evaluateJavascript("getShareInfo();", new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object o) {
                                parseShareInfo((String) o);
                            }

                            public void parseShareInfo(String responseJson) {
                                if (!responseJson.equals("null")) {
                                    try {
                                        // nextValue strips the outer JSON encoding. If the page
                                        // returned a string holding JSON, this yields the inner
                                        // text. If it returned an object, this yields a JSONObject
                                        // whose toString gives the same JSON. Either way, response
                                        // ends up as JSON object text.
                                        String response = new JSONTokener(responseJson).nextValue().toString();
                                        JSONObject obj = new JSONObject(response);
                                        shareObject = new ShareObject();
                                        // All four keys are required: getString throws
                                        // JSONException if any is missing, which leads to the
                                        // catch below. Note that the page key is "shareImgUrl".
                                        shareObject.shareTitle = obj.getString("shareTitle");
                                        shareObject.shareDesc = obj.getString("shareDesc");
                                        shareObject.shareImageUrl = obj.getString("shareImgUrl");
                                        shareObject.shareUrl = obj.getString("shareUrl");
                                        shareButton.setVisibility(View.VISIBLE);
                                    } catch (JSONException e) {
                                        // On malformed share info the page data is dropped, and
                                        // the button shows only if guild data can be shared
                                        // instead.
                                        e.printStackTrace();
                                        shareObject = null;
                                        if (getIntent().hasExtra("isShared"))
                                            shareButton.setVisibility(View.VISIBLE);
                                        else
                                            shareButton.setVisibility(View.GONE);
                                    }
                                } else {
                                    shareObject = null;
                                    if (getIntent().hasExtra("isShared"))
                                        shareButton.setVisibility(View.VISIBLE);
                                    else
                                        shareButton.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // The page title is always recorded, but the "title" extra, when present,
                    // takes precedence on screen.
                    webTitle = title;
                    if (getIntent().hasExtra("title"))
                        titleText.setText(extraTitle);
                    else
                        titleText.setText(title);
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    // Accepts every page confirm() dialog without showing it, so confirm() in the
                    // page always returns true.
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    // Returning true commits this activity to answer the callback eventually.
                    // handleMultiFileResult does that after the chooser returns.
                    GuildIntroductionActivity.this.filePathCallback = filePathCallback;
                    openImageChooser();
                    return true;
                }
            });
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setDomStorageEnabled(true);
            // Exposes NativeJavaScriptInterface's annotated methods to the page as window.jsObj.
            // It is registered before loadUrl so the first page can see it.
            webView.addJavascriptInterface(new NativeJavaScriptInterface(), "jsObj");
            webView.loadUrl(pageUrl);
        } catch (Exception e) {
            // Any setup failure is only logged, leaving the WebView partly configured.
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the current page has the same scheme and host (both compared
     * case-insensitively) and the same port as the start URL; the path and query are ignored.
     * Uri.getPort gives -1 when no port is written. So an https start page without a port does not
     * match a current page with an explicit :443 (-1 versus 443), and http does not match https.
     */
    private boolean isOnStartPageOrigin() {
        // Reads the volatile field once so both the null check and the parse use the same value.
        String current = currentPageUrl;
        if (current == null || pageUrl == null)
            return false;
        Uri start = Uri.parse(pageUrl);
        Uri now = Uri.parse(current);
        return start.getHost() != null
                && start.getHost().equalsIgnoreCase(now.getHost())
                && start.getScheme() != null
                && start.getScheme().equalsIgnoreCase(now.getScheme())
                && start.getPort() == now.getPort();
    }

    private void openImageChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // The request code 10000 must match the one onActivityResult checks.
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), 10000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10000) {
            if (uploadCallback != null || filePathCallback != null) {
                // Null when the user cancelled or the chooser returned no intent.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                if (filePathCallback != null) {
                    // The multi-file callback takes precedence over the single-Uri callback.
                    handleMultiFileResult(requestCode, resultCode, data);
                } else if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
            }
        } else if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            new NativeJavaScriptInterface().setSelectedMember(data.getStringExtra("result"));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleMultiFileResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 10000 || filePathCallback == null) return;
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multiple picks arrive as ClipData, one Uri per item.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A data string, when present, replaces any ClipData results. For example, three
                // clip items plus a data string deliver one Uri.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        // Delivers null on cancel or failure, which tells the WebView no file was chosen. The
        // field is then cleared so a later result can't reach a callback that was already used.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    private void showGuildSharePopup(View view) {
        // The popup and its views are built once and reused on later taps.
        if (guildSharePopup == null) {
            guildSharePopupView = LayoutInflater.from(this).inflate(R.layout.dialog_guild_resource_shared, null);
            wechatCircleText = (TextView) guildSharePopupView.findViewById(R.id.tv_shared_wechat_circle);
            wechatFriendText = (TextView) guildSharePopupView.findViewById(R.id.tv_shared_wechat_friend);
            guildCircleText = (TextView) guildSharePopupView.findViewById(R.id.tv_shared_guild_circle);
            guildFriendText = (TextView) guildSharePopupView.findViewById(R.id.tv_shared_guild_friend);
            guildSharePopup = new PopupWindow(guildSharePopupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        guildSharePopup.setFocusable(true);
        guildSharePopup.setOutsideTouchable(true);
        // A non-null background is what lets the popup close on outside touches or back on older
        // Android versions.
        guildSharePopup.setBackgroundDrawable(new BitmapDrawable());

        // Anchors the popup just below the share button that was tapped.
        guildSharePopup.showAsDropDown(view, 0, 0);

        wechatCircleText.setOnClickListener(this);
        wechatFriendText.setOnClickListener(this);
        guildCircleText.setOnClickListener(this);
        guildFriendText.setOnClickListener(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With history, the key is consumed. When the WebView is showing the start URL, the
            // activity also finishes while goBack still runs.
            if (webView.canGoBack()) {
                if (pageUrl != null && pageUrl.equals(webView.getUrl()))
                    finish();
                webView.goBack();
                return true;
            } else {
                // With no history the activity finishes, and the event still goes on to the
                // superclass.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isWeChatAvilible() {
        PackageManager pm = getPackageManager();
        // Scans every installed package for the exact package name and returns false if the list
        // is null.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packageName = packageInfos.get(i).packageName;
                if (packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.toolbar_left_close:
                finish();
                break;

            case R.id.toolbar_left_cancel:
                // Mirrors the back-key handling in onKeyDown.
                if (webView.canGoBack()) {
                    if (pageUrl != null && pageUrl.equals(webView.getUrl()))
                        finish();
                    webView.goBack();
                } else
                    finish();
                break;

            case R.id.tv_shared_friend:
                // Both buttons of the basic popup share page-supplied data: this one passes false
                // as the timeline flag, the next passes true.
                basicSharePopup.dismiss();
                shareToWeChat(false);
                break;

            case R.id.tv_shared_wechat:
                basicSharePopup.dismiss();
                shareToWeChat(true);
                break;

            case R.id.toolbar_right_shared:
                // Guild data selects the four-option guild popup. Without it, the two-option popup
                // shares the page's own data.
                if (getIntent().hasExtra("isShared")) {
                    showGuildSharePopup(v);
                } else {
                    showBasicSharePopup(v);
                }

                break;

            case R.id.tv_shared_wechat_circle:
                guildSharePopup.dismiss();
                // Shares the guild link with the guild name as both title and description and the
                // avatar as image, passing false as the first flag.
                if (isWeChatAvilible())
                    TiWXShare.weiXinWebShare(new TiCallback() {
                        @Override
                        public void process(Object o) {
                            onShareResult((Integer) o);
                        }

                        public void onShareResult(final Integer integer) {
                            // Moves the toast onto the UI thread whatever thread the callback
                            // arrives on. A positive result, a negative result and zero each show
                            // a different message.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (integer > 0) {
                                        HuiyouApplication.getInstance().shortToast("分享成功");
                                    } else if (integer < 0)
                                        HuiyouApplication.getInstance().shortToast("分享失败");
                                    else
                                        HuiyouApplication.getInstance().shortToast("取消分享");
                                }
                            });
                        }
                    }, false, this, this.guildName, this.guildName, this.avatarUrl, guildShareUrl);
                else
                    HuiyouApplication.getInstance().shortToast("未检测到微信应用");
                break;

            case R.id.tv_shared_wechat_friend:
                guildSharePopup.dismiss();
                // Same as the case above, except the flag is true and the title is a fixed caption
                // instead of the guild name.
                if (isWeChatAvilible())
                    TiWXShare.weiXinWebShare(new TiCallback() {
                        @Override
                        public void process(Object o) {
                            onShareResult((Integer) o);
                        }

                        public void onShareResult(final Integer integer) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (integer > 0) {
                                        HuiyouApplication.getInstance().shortToast("分享成功");
                                    } else if (integer < 0)
                                        HuiyouApplication.getInstance().shortToast("分享失败");
                                    else
                                        HuiyouApplication.getInstance().shortToast("取消分享");
                                }
                            });
                        }
                    }, true, this, "这条内容很精彩，赶紧来围观吧！", this.guildName, this.avatarUrl, guildShareUrl);
                else
                    HuiyouApplication.getInstance().shortToast("未检测到微信应用");
                break;

            case R.id.tv_shared_guild_friend:
                guildSharePopup.dismiss();
                // Opens the single-user picker in guild-resource mode and passes the guild link
                // along to be sent.
                SingleSelectUserActivity.goToSingleSelectUserActivity(this, false, SingleSelectUserActivity.GUILDRESOURCE, guildShareUrl);
                break;

            case R.id.tv_shared_guild_circle:
                guildSharePopup.dismiss();
                // Opens the post composer, not anonymous, with the guild link under the "shared"
                // extra.
                Intent mIntent = new Intent(this, SocialPostContentActivity.class);
                mIntent.putExtra("ISANONYMOUS", false);
                mIntent.putExtra("shared", guildShareUrl);
                startActivity(mIntent);
                break;
        }
    }

    private void showBasicSharePopup(View view) {
        // Built once and reused, as with the guild popup.
        if (basicSharePopup == null) {
            sharePopupView = LayoutInflater.from(this).inflate(R.layout.dialog_popupwindow_shared, null);
            friendShareText = (TextView) sharePopupView.findViewById(R.id.tv_shared_friend);
            wechatShareText = (TextView) sharePopupView.findViewById(R.id.tv_shared_wechat);
            basicSharePopup = new PopupWindow(sharePopupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        basicSharePopup.setFocusable(true);
        basicSharePopup.setOutsideTouchable(true);
        basicSharePopup.setBackgroundDrawable(new BitmapDrawable());

        basicSharePopup.showAsDropDown(view, 0, 0);

        friendShareText.setOnClickListener(this);
        wechatShareText.setOnClickListener(this);
    }

    /**
     * Relies on shareObject being non-null. Without guild data, the share button that leads here
     * becomes visible only after share info was parsed successfully.
     */
    private void shareToWeChat(final boolean timeline) {
        if (isWeChatAvilible())
            TiWXShare.weiXinWebShare(new TiCallback() {
                @Override
                public void process(Object o) {
                    onShareResult((Integer) o);
                }

                public void onShareResult(final Integer integer) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (integer > 0) {
                                HuiyouApplication.getInstance().shortToast("分享成功");
                            } else if (integer < 0)
                                HuiyouApplication.getInstance().shortToast("分享失败");
                            else
                                HuiyouApplication.getInstance().shortToast("取消分享");
                        }
                    });
                }
            }, timeline, this, shareObject.shareTitle, shareObject.shareDesc, shareObject.shareImageUrl, shareObject.shareUrl);
        else
            HuiyouApplication.getInstance().shortToast("未检测到微信应用");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends a local broadcast carrying a one-byte message so that listeners refresh when this
        // screen closes.
        TiBroadcast.sendLocalBroadcast(TiBroadcastType.ZHIHUIGU_REFRESH, new TiMessage((byte) 1));
    }

    public class NativeJavaScriptInterface {

        @JavascriptInterface
        public void scanQRCode() {
            // Opens the capture screen. Its result is not returned to the page.
            Intent intent = new Intent(GuildIntroductionActivity.this, MipcaActivityCapture.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void selectMember(String guildid) {
            // guildid must be decimal text, or Long.parseLong throws NumberFormatException. The
            // picker's result comes back through onActivityResult as request 100.
            CommunitiesManagerForChoseActivity.goToCommunitiesManagerForChose(GuildIntroductionActivity.this, Long.parseLong(guildid));
        }

        // 把选中的成员传给页面的 setSelectedMember 函数
        public void setSelectedMember(final String jsonStr) {
            // jsonStr is spliced into the script as a JavaScript expression, so it must itself be
            // valid JSON. For "[1,2]" the page runs setSelectedMember([1,2]). loadUrl has to run
            // on the UI thread, hence runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript: setSelectedMember(" + jsonStr + ")");
                }
            });
        }

        @JavascriptInterface
        public String getToken() {
            // Returns an empty string unless the current page has the start page's scheme, host
            // and port. A null credential also becomes an empty string, so the page always
            // receives a string.
            if (!isOnStartPageOrigin())
                return "";
            String token = HuiyouApplication.getUserCredential();
            if (token == null)
                token = "";
            return token;
        }

        @JavascriptInterface
        public void clearGuildId() {
            CommunitiesManagerForChoseActivity.clearGuildId();
        }
    }
}
