/*
 * Runs the startup screen: it checks permissions, decides from the stored login state whether to
 * open onboarding, WeChat login, profile setup, main screen or a pending chat, and on the first
 * launch may first show a time-limited splash ad. The ad rules come from a stored JSON record via
 * LauncherImagesUtils; a shown ad starts a countdown driven by one Handler that either finishes or
 * is cut short by the skip button. onResume sends the user to PermissionActivity whenever any
 * required permission is missing, and onDestroy clears every pending handler callback.
 */
package net.alvolia.meetyou.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.network.TiHttpDownloader;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.util.PermissionsManager;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiDateFormatter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.utils.LauncherImagesUtils;

import org.json.JSONObject;

public class LauncherActivity extends Activity {
    private ImageView launcherImage;
    private TextView skipView, closeCountdownView;
    private long countdownSeconds;
    private Handler handler;
    /**
     * Reposted once per second while the countdown runs; each run performs one tick.
     */
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            onCountDownTick();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_launcher);

        initFindView();
        initListener();
        handler = new Handler();

        // Navigation only starts here with permissions granted; without them onResume moves to the
        // permission screen instead.
        if (hasPermissions()) {
            checkLoginAndNavigate();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Checked on every resume, so a permission revoked while the activity sat in the
        // background also leads to the permission screen.
        if (!hasPermissions()) {
            Intent intent = new Intent(this, PermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }

    private void initFindView() {
        launcherImage = (ImageView) findViewById(R.id.act_launcher_iv);
        skipView = (TextView) findViewById(R.id.act_launcher_skip_tv);
        closeCountdownView = (TextView) findViewById(R.id.act_launcher_close_countdown_tv);
    }

    private void initListener() {
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removing the pending tick first keeps the countdown from calling enterMainFrame
                // a second time after the skip.
                handler.removeCallbacks(countDownRunnable);
                enterMainFrame();
            }
        });
    }

    // 检查登录信息并显示相应的Activity
    private void checkLoginAndNavigate() {
        // A login record with no mobile number and no unionid counts as logged out; a missing
        // record also goes to login, and any other record enters the app.
        if (LoginInfo.getInstance() != null && LoginInfo.getInstance().mobileNo == 0
                && LoginInfo.getInstance().unionid == null) {
            // 没有登录，查看是否是升级后第一次登录
            navigateToLogin();
        } else if (LoginInfo.getInstance() != null) {
            if (HuiyouApplication.FirstLoad) {

                // Only the first launch in this process may show the ad; with no ad the app still
                // waits 300 ms before entering.
                if (showAdIfAvailable()) {
                    skipView.setVisibility(View.VISIBLE);
                    closeCountdownView.setVisibility(View.VISIBLE);

                    // With a start of 4 and one tick per second, ticks at 1 to 5 seconds display
                    // 4, 3, 2, 1 and 0, and the app is entered on the tick showing 0.
                    countdownSeconds = 4;
                    handler.postDelayed(countDownRunnable, 1000);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enterMainFrame();
                        }
                    }, 300);
                }
            } else {
                enterMainFrame();
            }
        } else {
            // 没有登录信息，跳转到登录界面
            navigateToLogin();
        }

        // Runs after every branch, since startActivity and finish do not stop this method.
        initLauncherImageSize();
    }


    //更新后打开新特性界面或登录界面
    private void navigateToLogin() {
        if (HuiyouApplication.FirstLoad) {
            Intent intent = new Intent(this, DirectionalPagerActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, WechatLoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // 进入程序主界面，程序主界面需要登录、设置完成后才能进入
    private void enterMainFrame() {
        HuiyouApplication.getInstance().startService();
        Intent intent;
        // A completed profile may jump straight into a chat when the intent carries a positive
        // CHATSESSIONID, opening it as a group chat when ISGROUP is set; otherwise it opens the
        // main screen, and an incomplete profile goes to UserInfoInitActivity.
        if (LoginInfo.getInstance().isInit(0)) {
            //进入程序的界面
            Intent i = getIntent();
            long id = i.getLongExtra("CHATSESSIONID", 0);
            boolean isGroup = i.getBooleanExtra("ISGROUP", false);
            if (id > 0) {
                if (isGroup) {
                    ChatActivity.startGroupChat(this, id);
                } else {
                    ChatActivity.startChat(this, id);
                }

                this.finish();
                return;
            }

            intent = new Intent(this, MainFrameActivity.class);
        } else {
            intent = new Intent(this, UserInfoInitActivity.class);
        }
        startActivity(intent);
        finish();
    }

    private void onCountDownTick() {
        closeCountdownView.setText(getString(R.string.launcher_close_countdown, countdownSeconds));

        // The display is updated before the decrement, so the value shown is the remaining count
        // before this tick.
        if (countdownSeconds > 0) {
            handler.removeCallbacks(countDownRunnable);
            handler.postDelayed(countDownRunnable, 1000);
            countdownSeconds -= 1;
        } else {
            System.err.println("countDownCallback  onfinish()");
            enterMainFrame();
        }
    }

    private boolean hasPermissions() {
        return PermissionsManager.getInstance().hasAllPermissions(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending countdown tick or the 300 ms entry runnable, so neither can start a
        // new screen after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    // 获取开屏页面的图片
    //有图片并设置了限制，则显示开屏图片页面
    private boolean showAdIfAvailable() {
        final String clickUrl;
        String[] result = LauncherImagesUtils.getImageJSON();
        String picUrl;
        JSONObject object;
        long begin;
        long end;
        final int showtimes;
        boolean isShown = false;
        // result[0] is the stored picture URL and result[1] the JSON record with the display
        // rules; the record is only read when the URL is non-empty.
        boolean isExistData = !result[0].equals("");

        try {
            if (isExistData) {
                picUrl = result[0];
                object = new JSONObject(result[1]);
                begin = object.getLong("begindatetime");
                end = object.getLong("enddatetime");
                clickUrl = object.getString("picurl");
                showtimes = object.getInt("showtime");
                long currTime = System.currentTimeMillis();

                // The ad shows only between begindatetime and enddatetime inclusive, compared with
                // the current time in milliseconds, and never when showtime is 0.
                if (begin <= currTime && currTime <= end && showtimes != 0) {
                    // showtime 1 means show once: the stored record is rewritten with 0 so later
                    // launches skip it.
                    if (showtimes == 1) {
                        object.put("showtime", showtimes - 1);
                        LauncherImagesUtils.resetShowTime(object.toString());
                    } else if (showtimes == 2) {
                        long lastTime = LauncherImagesUtils.getLastTime();
                        if (lastTime != 0 && isShownToday(lastTime, currTime)) {
                            return false;
                        }
                        LauncherImagesUtils.setLastTime(currTime);
                    }

                    // A cached copy is preferred; without one the image is shown from the network
                    // and downloaded to the same local path for later launches.
                    String localImg = LauncherImagesUtils.getLocalImagePath(picUrl);
                    File localFile = new File(localImg);
                    if (localFile.exists()) {
                        ImageLoader.getInstance().displayImage("file://" + localImg, launcherImage);
                    } else {
                        ImageLoader.getInstance().displayImage(picUrl, launcherImage);
                        TiHttpDownloader.download(picUrl, 0,
                                LauncherImagesUtils.getLocalImagePath(picUrl), new TiCallback() {
                                    @Override
                                    public void process(Object obj) {
                                        onDownloadResult((Integer) obj);
                                    }

                                    public void onDownloadResult(Integer result) {

                                    }
                                });
                    }

                    launcherImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url;
                            if (clickUrl.contains("http://") || clickUrl.contains("https://")) {
                                content_url = Uri.parse(clickUrl);
                            } else {
                                content_url = Uri.parse("http://" + clickUrl);
                            }
                            intent.setData(content_url);
                            startActivity(intent);
                        }
                    });
                    isShown = true;
                }
            }
        } catch (Exception e) {
            isShown = false;
            e.printStackTrace();
        }
        return isShown;
    }

    //判断上次显示的时间是否是今天
    private boolean isShownToday(long lastTime, long currTime) {
        boolean isShownToday = false;

        try {
            String dateStr = TiDateFormatter.format(currTime);
            // The text after the last space is replaced with 00:00 and parsed as yyyy-MM-dd HH:mm,
            // which gives the start of the current day when the formatter yields a date followed
            // by a time; a display at or after that moment counts as today, and a parsing error
            // counts as not today.
            dateStr = dateStr.substring(0, dateStr.lastIndexOf(" ")) + " 00:00";
            currTime = TiDateFormatter.getTimeFromStr("yyyy-MM-dd HH:mm", dateStr);
            if (lastTime >= currTime) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isShownToday;
    }


    /**
     * Passes the screen size in pixels to the application for its launcher image handling.
     */
    private void initLauncherImageSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int phone_width = dm.widthPixels;
        int phone_height = dm.heightPixels;

        HuiyouApplication.getInstance().initLauncherImage(phone_width, phone_height);
    }

}
