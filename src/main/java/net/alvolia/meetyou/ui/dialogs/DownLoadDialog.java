/*
 * Shows a download dialog that cannot be dismissed by tapping outside or pressing back: it
 * downloads the file named in an update message, checks its MD5, and then either offers to open it
 * with the package installer or shows retry and close buttons. The constructor reads the URL, the
 * expected digest and the event code from the message and sizes the window, and onCreate binds the
 * views and starts the download. Progress callbacks are posted through a Handler into setProgress,
 * which treats -1 as failure, 100 as completion and any other value as a percentage. Tapping
 * install, or tapping close after a failure when the event code is 2, broadcasts an application
 * exit and finishes the hosting activity.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilerix.im.network.TiHttpDownloader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.utils.Consts;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class DownLoadDialog extends AlertDialog {

    private Context context;
    private String url;
    private String md5;
    private String fileName;
    /**
     * Event code taken from the update message; only the value 2 makes the close button exit the
     * app after a failed download.
     */
    private int state;

    private TextView titleText;
    private ProgressBar progressBar;
    private TextView installText;
    private LinearLayout retryLayout;
    private TextView retryText;
    private TextView closeText;
    private Handler handler;

    public DownLoadDialog(Context context,TiMessage updateMessage) {
        super(context, R.style.TiDialogGlobal);
        this.context = context;
        state = updateMessage.getEvent();
        // The header keyed by byte 0x07 supplies the expected digest, and checkFileMd5 compares it
        // case-sensitively with a lower-case hex string, so it must be lower-case hex to match.
        md5 = updateMessage.getHeader((byte) 0x07).getString();
        // Neither touching outside nor the back key closes the dialog, so the only ways out are
        // the install and close buttons.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        url = updateMessage.getBody().getString();
        // The substring keeps the last slash, so a URL ending in /app.apk saves to the data path
        // followed by /app.apk; this same path is used for the MD5 check, the install intent and
        // the deletion after a mismatch.
        fileName = Consts.getDataPath() + url.substring(url.lastIndexOf("/"));
        // Bound to the looper of the thread that builds the dialog; reportProgress posts to it so
        // every view change runs on that thread, whichever thread the downloader reports from.
        handler = new Handler();
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        float scale = context.getResources().getDisplayMetrics().density;
        // The width is 250 density-independent pixels converted to pixels, e.g. 500 pixels at
        // density 2.0.
        p.width = (int) (250 * scale);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.dimAmount  = 0.6F;
        getWindow().setAttributes(p);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_mysetting_update_progress);
        initFindView();
        // Must come after initFindView because setProgress writes to the views it binds.
        startDownload();
    }

    private void initFindView() {
        titleText = (TextView) findViewById(R.id.tv_update_title);
        progressBar = (ProgressBar) findViewById(R.id.pb_update);
        installText = (TextView) findViewById(R.id.tv_update_install);
        retryLayout = (LinearLayout) findViewById(R.id.ll_update_retry);
        retryText = (TextView) findViewById(R.id.tv_update_retry);
        closeText = (TextView) findViewById(R.id.tv_update_close);
    }

    private void startDownload() {
        TiHttpDownloader.download(url, 0, fileName, new TiCallback() {

            @Override
            public void process(Object percentage) {
                // The reported value is cast to Integer, so the downloader must pass either a
                // percentage or -1.
                reportProgress((Integer) percentage);
            }

            public void reportProgress(final Integer integer) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setProgress(integer);
                    }
                });
            }
        });
    }

    private void setProgress(int percentage) {
        switch (percentage) {
            case -1:
                //下载失败
                showDownloadFailed();
                break;
            case 100:
                //下载完成
                if (checkFileMd5(fileName, md5)) {
                    titleText.setText("下载完成");
                    retryLayout.setVisibility(View.GONE);
                    installText.setVisibility(View.VISIBLE);
                    installText.setText("点击安装");
                    progressBar.setProgress(100);
                    installText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DownLoadDialog.this.dismiss();
                            File _file = new File(fileName);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not
                            // an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setDataAndType(Uri.fromFile(_file), "application/vnd.android.package-archive");
                            context.startActivity(intent);
                            // Once the file is handed to the installer, FirstLoad is set, the exit
                            // broadcast goes out both remotely and locally, and the host activity
                            // is finished when the context is one.
                            HuiyouApplication.FirstLoad = true;
                            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.EXITAPPLICATION, null);
                            TiBroadcast.sendLocalBroadcast(TiBroadcastType.EXITAPPLICATION, null);
                            if(context instanceof Activity){
                                ((Activity) context).finish();
                            }
                        }
                    });
                } else {
                    //md5验证失败
                    File file = new File(fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    showDownloadFailed();
                }
                break;
            default:
                //下载中
                titleText.setText("下载中");
                retryLayout.setVisibility(View.GONE);
                installText.setVisibility(View.GONE);
                // Any value other than -1 and 100 is passed straight to the bar, e.g. 42 sets the
                // bar to 42.
                progressBar.setProgress(percentage);
                break;
        }
    }

    private void showDownloadFailed() {
        titleText.setText("下载失败");
        retryLayout.setVisibility(View.VISIBLE);
        installText.setVisibility(View.GONE);
        // Both listeners are replaced each time the failure view appears, so repeated failures do
        // not stack handlers.
        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleText.setText("下载中");
                retryLayout.setVisibility(View.GONE);
                installText.setVisibility(View.GONE);
                progressBar.setProgress(0);
                // The retry reuses the same URL and target path, and the bar is reset to 0 before
                // the new callbacks arrive.
                startDownload();
            }
        });
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownLoadDialog.this.dismiss();
                // For any other event code the close button only dismisses the dialog and the app
                // keeps running.
                if (state == 2) {
                    //下载失败之后点击关闭退出app
                    HuiyouApplication.FirstLoad = true;
                    TiBroadcast.sendRemoteBroadcast(TiBroadcastType.EXITAPPLICATION, null);
                    TiBroadcast.sendLocalBroadcast(TiBroadcastType.EXITAPPLICATION, null);
                    if(context instanceof Activity){
                        ((Activity) context).finish();
                    }
                }
            }
        });
    }

    /**
     * Streams the whole file through MD5 and hex-encodes the 16-byte digest as 32 lower-case
     * characters; any IOException, including a missing file, yields false.
     */
    private boolean checkFileMd5(String fileName, String serMd5) {
        String fileMd5 = "";
        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(fileName));
            fileMd5 = new String(Hex.encodeHex(DigestUtils.md5(in))).toLowerCase();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed whether or not hashing succeeded; a failure to close is only
            // logged and does not change the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return serMd5.equals(fileMd5);
    }

}
