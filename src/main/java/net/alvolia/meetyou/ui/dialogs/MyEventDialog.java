/*
 * Shows one of three panels for an event. The user who published it sees a QR code of the event's
 * ticket URL, and any other user sees a text certificate with subject, date, address, ticket type
 * and amount. When no event is given, the dialog shows a QR code of a fixed joining URL. onCreate
 * picks the panel by comparing the logged-in user id with the publisher id, makes only that panel
 * visible, and calls showStateView with 1, 2 or 3 to fill it and wire its buttons. Both QR panels
 * can save a capture of the dialog window to external storage.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiDateFormatter;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.io.File;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiActivityInfo;
import net.alvolia.meetyou.ui.fragments.BitmapUtil;
import net.alvolia.meetyou.utils.CreateCaptureUtil;
import net.alvolia.meetyou.utils.TiH5UrlUtil;

public class MyEventDialog extends AlertDialog {

    private Context context;
    private RelativeLayout codeLayout;
    private RelativeLayout certificateLayout;
    private RelativeLayout guCodeLayout;
    private TiActivityInfo activityInfo;
    /**
     * Holds the URL most recently encoded into a QR code; it is set in showStateView for states 1
     * and 3.
     */
    private String url;

    public MyEventDialog(Context context, TiActivityInfo activityInfo) {
        super(context, R.style.TiDialogGlobal);
        this.context = context;
        Window window = getWindow();
        // The title feature is removed here in the constructor, before onCreate sets the content,
        // because requestFeature must come before content is added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.windowAnimations = R.style.popwindow_anima;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.6F;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.activityInfo = activityInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_my_event);
        codeLayout = (RelativeLayout) findViewById(R.id.dialog_code_rl);
        certificateLayout = (RelativeLayout) findViewById(R.id.dialog_certificate_rl);
        guCodeLayout = (RelativeLayout) findViewById(R.id.dialog_gu_code_rl);
        // A null event selects state 3, so activityInfo is never read on that path.
        if (activityInfo == null) {
            codeLayout.setVisibility(View.GONE);
            certificateLayout.setVisibility(View.GONE);
            guCodeLayout.setVisibility(View.VISIBLE);
            showStateView(3);
        } else {
            // Equal ids mean the viewer published the event and gets the ticket QR code; any other
            // viewer gets the certificate.
            if (LoginInfo.getInstance().userId == activityInfo.publishuserid) {
                codeLayout.setVisibility(View.VISIBLE);
                certificateLayout.setVisibility(View.GONE);
                guCodeLayout.setVisibility(View.GONE);
                showStateView(1);
            } else {
                codeLayout.setVisibility(View.GONE);
                certificateLayout.setVisibility(View.VISIBLE);
                guCodeLayout.setVisibility(View.GONE);
                showStateView(2);
            }
        }
    }

    private void showStateView(int state) {
        // Each case looks up only the views of its own panel; values outside 1 to 3 leave the
        // dialog unfilled.
        switch (state) {
            case 1:
                TextView dialog_title_tv = (TextView) findViewById(R.id.dialog_title_tv);
                ImageView dialog_code_iv = (ImageView) findViewById(R.id.dialog_code_iv);
                TextView dialog_save_tv = (TextView) findViewById(R.id.dialog_save_tv);
                TextView dialog_know_tv = (TextView) findViewById(R.id.dialog_know_tv);
                dialog_title_tv.setText(activityInfo.subject);
                url = TiH5UrlUtil.getTicketUrl(activityInfo.activityid);
                // The ticket URL is built from the event id and drawn as a 200 by 200 QR bitmap.
                Bitmap bitmap = CreateCaptureUtil.createQRImage(url, 200, 200);
                dialog_code_iv.setImageBitmap(bitmap);
                dialog_save_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveScreenshot();
                    }
                });
                dialog_know_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                break;
            case 2:
                TextView dialog_certificate_name_tv = (TextView) findViewById(R.id.dialog_certificate_name_tv);
                TextView dialog_certificate_time_tv = (TextView) findViewById(R.id.dialog_certificate_time_tv);
                TextView dialog_certificate_place_tv = (TextView) findViewById(R.id.dialog_certificate_place_tv);
                TextView dialog_certificate_type_tv = (TextView) findViewById(R.id.dialog_certificate_type_tv);
                TextView dialog_certificate_money_tv = (TextView) findViewById(R.id.dialog_certificate_money_tv);
                TextView dialog_certificate_ok_tv = (TextView) findViewById(R.id.dialog_certificate_ok_tv);
                dialog_certificate_name_tv.setText("活动：" + activityInfo.subject);
                // The begin time is formatted as year, month and day, with the Chinese unit
                // character after each part.
                dialog_certificate_time_tv.setText("时间：" + TiDateFormatter.format(activityInfo.begindatetime, "yyyy年MM月dd日"));
                dialog_certificate_place_tv.setText("地点：" + activityInfo.address);
                dialog_certificate_type_tv.setText("门票类型：" + activityInfo.tickettitle);
                dialog_certificate_money_tv.setText("金额：" + activityInfo.ticketamout + "元");
                dialog_certificate_ok_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                break;
            case 3:
                ImageView dialog_gu_code_iv = (ImageView) findViewById(R.id.dialog_gu_code_iv);
                // This URL does not depend on any event, so this state works with a null
                // activityInfo.
                url = TiH5UrlUtil.getAddZhiHuiGuUrl();
                Bitmap bitmap2 = CreateCaptureUtil.createQRImage(url, 200, 200);
                dialog_gu_code_iv.setImageBitmap(bitmap2);
                TextView dialog_gu_save_tv = (TextView) findViewById(R.id.dialog_gu_save_tv);
                dialog_gu_save_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveScreenshot();
                    }
                });
                TextView dialog_gu_know_tv = (TextView) findViewById(R.id.dialog_gu_know_tv);
                dialog_gu_know_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                break;
        }
    }

    private void saveScreenshot() {
        // Captures the whole decor view, so the saved image shows the panel as rendered, not only
        // the QR code.
        View dView = getWindow().getDecorView();
        dView.setDrawingCacheEnabled(true);
        dView.buildDrawingCache();
        Bitmap bmp = dView.getDrawingCache();
        // The file name is a random key written as hex plus .jpg, placed at the root of external
        // storage, so saves are unlikely to overwrite one another.
        if (BitmapUtil.saveBitmapToSDCard(bmp, Environment.getExternalStorageDirectory() + File.separator, TiHelperHex.getHexString(TiHelperDigest.getRandomKey()) + ".jpg", context)) {
            HuiyouApplication.getInstance().shortToast("保存相册成功");
            // The dialog closes only on success; on failure it stays open so the user can try
            // again.
            dismiss();
        } else {
            HuiyouApplication.getInstance().shortToast("保存失败");
        }
    }
}
