/*
 * Full-screen viewer for either a QR code or a business-card image, chosen by whether the
 * launching Intent carries a "URL" extra. With a URL, the text is encoded by CreateCaptureUtil
 * into a bitmap and the card image is hidden. Without one, the QR layout is hidden, the background
 * is turned black, and the image at "CARDURL" is loaded through Universal Image Loader. A
 * touch-down anywhere or the back key closes the screen with the same transition.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.CreateCaptureUtil;

/**
 * 我的界面——二维码名片放大页面
 */
public class MyInformationSquarecodeActivity extends Activity {

    private ImageView squarecodeImage, cardImage;
    private TextView infoText;
    private RelativeLayout squarecodeLayout, picLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_information_squarecode);

        squarecodeImage = (ImageView) findViewById(R.id.iv_my_information_squarecode_browse);
        infoText = (TextView) findViewById(R.id.tv_my_information);
        squarecodeLayout = (RelativeLayout) findViewById(R.id.rl_my_information_squarecode);
        cardImage = (ImageView) findViewById(R.id.iv_my_information_card);
        picLayout = (RelativeLayout) findViewById(R.id.rl_pic);

        // 判断是点击的二维码还是名片
        // 如果是二维码,显示二维码内容
        if (getIntent().hasExtra("URL")) {
            squarecodeLayout.setVisibility(View.VISIBLE);
            cardImage.setVisibility(View.GONE);
            String url = getIntent().getStringExtra("URL");
            // Requests a 200 by 200 pixel QR bitmap for the URL text.
            Bitmap bitmap = CreateCaptureUtil.createQRImage(url, 200, 200);
            squarecodeImage.setImageBitmap(bitmap);

        } else {
            picLayout.setBackgroundResource(R.color.black);
            squarecodeLayout.setVisibility(View.GONE);
            cardImage.setVisibility(View.VISIBLE);
            // Cancels any display task still pending on this ImageView, so an older load can't
            // overwrite the card requested next.
            ImageLoader.getInstance().cancelDisplayTask(cardImage);
            ImageLoader.getInstance().displayImage(getIntent().getStringExtra("CARDURL"), cardImage, Consts.IMGOPTION);
        }
    }

    /*
     * 点击屏幕finish
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN finishes the screen. Returning true for every event consumes the whole
        // gesture, so the later move and up events also arrive here and are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.anim_in, R.anim.exit_in);
        }
        return true;
    }

    /*
     * 实体键返回finish
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_in, R.anim.exit_in);
            return true;
        } else {
            // Keys other than back keep their default handling.
            return super.onKeyDown(keyCode, event);
        }
    }
}
