/*
 * Builds a title bar on an AppBarLayout from an inflated layout with a back control on the left, a
 * middle title and several right-side controls that start hidden. XML attributes supply the title,
 * the right text, the right drawable and whether the back control gets a listener, and setupViews
 * applies the title and the back flag at construction. A caller then picks one right-side control
 * with addRightView, which records rightState. The click, enable and text methods switch on that
 * state, so they act on the control chosen last, and only after addRightView has looked it up.
 */
package net.alvolia.meetyou.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.alvolia.meetyou.R;

public class TiToolbar extends AppBarLayout {
    private boolean showLeftCancel;//返回键的显示隐藏
    // toolbar中间的文字
    private String midTitle;
    // toolbar 右边文字
    private String rightText;
    // toolbar 右边图片
    private Drawable rightDrawable;

    //右边按钮的样式
    private int rightState;//右边按钮的状态
    /**
     * Values accepted by addRightView; each one selects one right-side view in the inflated layout
     * by id.
     */
    public final static int MORE_POPWINDOW = 1;
    public final static int SHAREUSERINFO = 2;
    public final static int SENDSOCIALBUTTON = 3;
    public final static int FILEBUTTON = 4;
    public final static int DATERMINE = 5;
    public final static int SAVEUSERINFO = 6;
    public final static int NORMALRIGHTIMG = 7;
    public final static int NORMALRIGHTTV = 8;//toolbar的右侧常用的TextView
    public final static int NORMALTRANSPARENTMALRIGHTTV = 9;//透明toolbar的右侧常用的TextView

    private TextView saveTextView;
    private TextView determineTextView;
    private TextView editTextView;
    private TextView sendTextView;
    private ImageView sharedImageView;
    private ImageView moreImageView;
    private ImageView rightImageView;
    private TextView rightTextView;
    private TextView rightTransparentTextView;
    private boolean rightEnabled;//右边按钮是否可点击

    public TiToolbar(Context context) {
        super(context);
        setupViews();
    }

    public TiToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        /*这个属性拿到的是MyToolbar*/
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyToolbar);
        // Values are read by position in the MyToolbar styleable array: 0 is the title, 1 the
        // right text, 2 the back flag (default true) and 3 the right drawable.
        midTitle = typedArray.getString(0);
        rightText = typedArray.getString(1);
        showLeftCancel = typedArray.getBoolean(2, true);
        rightDrawable = typedArray.getDrawable(3);

        // The TypedArray goes back to the system once the four values are copied out, so it must
        // not be read after this.
        typedArray.recycle();

        // Must run after the attributes are read, since it uses showLeftCancel and midTitle. The
        // one-argument constructor also calls it, with those fields left at their defaults.
        setupViews();
    }

    private void setupViews() {
        // Inflating with attachToRoot true makes the layout's children this view's own, so every
        // later findViewById on the toolbar finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.item_titoolbar, this, true);
        // When the flag is false, no finish listener is attached and the back control keeps
        // whatever visibility the layout declares.
        if (showLeftCancel) {
            findViewById(R.id.toolbar_left_cancel).setVisibility(VISIBLE);
            findViewById(R.id.toolbar_left_cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity) getContext()).finish();
                }
            });
        }

        ((TextView) findViewById(R.id.toolbar_mid_title)).setText(midTitle);
    }

    public void addRightView(int toolbarState) {
        // Each call replaces the stored state. Controls shown by earlier calls stay visible, but
        // the state-based methods address only the newest one. Values outside 1 to 9 are stored
        // yet show nothing.
        rightState = toolbarState;
        switch (rightState) {
            case MORE_POPWINDOW:
                moreImageView = (ImageView) findViewById(R.id.toolbar_right_more);
                moreImageView.setVisibility(View.VISIBLE);
            break;
            case SHAREUSERINFO:
                sharedImageView = (ImageView) findViewById(R.id.toolbar_right_shared);
                sharedImageView.setVisibility(View.VISIBLE);
            break;
            case SENDSOCIALBUTTON:
                sendTextView = (TextView) findViewById(R.id.toolbar_right_send);
                // The send control starts disabled, so setRightEnabled(true) is needed before it
                // accepts clicks.
                sendTextView.setEnabled(false);
                sendTextView.setVisibility(View.VISIBLE);
            break;
            case FILEBUTTON:
                editTextView = (TextView) findViewById(R.id.toolbar_right_edit);
                editTextView.setVisibility(View.VISIBLE);
            break;
            case DATERMINE:
                determineTextView = (TextView) findViewById(R.id.toolbar_right_determine);
                determineTextView.setVisibility(View.VISIBLE);
            break;
            case SAVEUSERINFO:
                saveTextView = (TextView) findViewById(R.id.toolbar_right_save);
                saveTextView.setVisibility(View.VISIBLE);
            break;
            case NORMALRIGHTIMG:
                rightImageView = (ImageView) findViewById(R.id.toolbar_right_image);
                // Uses the drawable from the XML attribute, which is null under the one-argument
                // constructor until setToolbarDrawable is called.
                rightImageView.setImageDrawable(rightDrawable);
                rightImageView.setVisibility(View.VISIBLE);
            break;
            case NORMALRIGHTTV:
                rightTextView = (TextView) findViewById(R.id.toolbar_right_text);
                // Shows rightText as last set by the attribute or by setToolbarRightText, so text
                // set before this call is kept.
                rightTextView.setText(rightText);
                rightTextView.setVisibility(View.VISIBLE);
            break;
            case NORMALTRANSPARENTMALRIGHTTV:
                rightTransparentTextView = (TextView) findViewById(R.id.toolbar_right_transparent_text);
                rightTransparentTextView.setText(rightText);
                rightTransparentTextView.setVisibility(View.VISIBLE);
            break;
            default:
            break;
        }
    }

    public void setToolbarBg() {
        // Resolves the red_toolbar color resource through ContextCompat and paints the inner
        // toolbar view, not this AppBarLayout.
        findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_toolbar));
    }

    public void setMidTitle(String title) {
        ((TextView) findViewById(R.id.toolbar_mid_title)).setText(title);
    }

    /**
     * 根据不同按钮的样式,设置不同的点击事件
     *
     * @param listener 点击事件
     */
    public void setToolbarRightClickListener(OnClickListener listener) {
        // Only the three generic states take a listener. For the other six states, and before
        // addRightView, the listener is dropped.
        switch (rightState) {
            case NORMALRIGHTIMG:
                rightImageView.setOnClickListener(listener);
            break;
            case NORMALRIGHTTV:
                rightTextView.setOnClickListener(listener);
            break;
            case NORMALTRANSPARENTMALRIGHTTV:
                rightTransparentTextView.setOnClickListener(listener);
            break;
            default:
            break;
        }
    }

    public void setToolbarLeftBackGONE() {
        // INVISIBLE rather than GONE, so the back control keeps its layout space.
        findViewById(R.id.toolbar_left_cancel).setVisibility(INVISIBLE);
    }

    public void setToolbarLeftClickListener(OnClickListener listener) {
        // Replaces the finish listener set in setupViews, so the Activity is no longer closed
        // unless the new listener closes it.
        findViewById(R.id.toolbar_left_cancel).setOnClickListener(listener);
    }

    public void setToolbarRightImage(int ImageID) {
        // Requires addRightView(NORMALRIGHTIMG) first, since rightImageView is assigned only
        // there.
        rightImageView.setImageResource(ImageID);
    }

    public void setToolbarDrawable(Drawable drawable) {
        rightImageView.setImageDrawable(drawable);
    }

    /**
     * Every state except the transparent one writes to rightTextView, which is assigned only under
     * NORMALRIGHTTV; until then only rightText is kept, and addRightView(NORMALRIGHTTV) shows it.
     */
    public void setToolbarRightText(String text) {
        rightText = text;
        if (rightState == NORMALTRANSPARENTMALRIGHTTV) {
            rightTransparentTextView.setText(rightText);
        } else if (rightTextView != null) {
            rightTextView.setText(rightText);
        }
    }

    public String getToolbarRightText() {
        // Reads rightTextView, which only addRightView(NORMALRIGHTTV) assigns.
        return rightTextView.getText().toString();
    }

    /**
     * 设置右边图片的显示隐藏
     *
     * @param visibility 是否显示
     */
    public void setToolbarRightVisibility(int visibility) {
        // Acts only on the image control; a call before addRightView(NORMALRIGHTIMG) does nothing.
        if (rightImageView != null) {
            rightImageView.setVisibility(visibility);
        }
    }

    /**
     * 根据不同按钮的样式,设置相关逻辑
     *
     * @param isEnable 是否可点击
     */
    public void setRightEnabled(boolean isEnable) {
        // Uses the view for the current state, so addRightView must already have run for that
        // state. With state 0 or an unknown value, nothing changes.
        rightEnabled = isEnable;

        switch (rightState) {
            case MORE_POPWINDOW:
                moreImageView.setEnabled(isEnable);
            break;
            case SHAREUSERINFO:
                sharedImageView.setEnabled(isEnable);
            break;
            case SENDSOCIALBUTTON:
                sendTextView.setEnabled(isEnable);
            break;
            case FILEBUTTON:
                editTextView.setEnabled(isEnable);
            break;
            case DATERMINE:
                determineTextView.setEnabled(isEnable);
            break;
            case SAVEUSERINFO:
                saveTextView.setEnabled(isEnable);
            break;
            case NORMALRIGHTIMG:
                rightImageView.setEnabled(isEnable);
            break;
            case NORMALRIGHTTV:
                rightTextView.setEnabled(isEnable);
            break;
            case NORMALTRANSPARENTMALRIGHTTV:
                rightTransparentTextView.setEnabled(isEnable);
            break;
        }
    }

    /**
     * 设置文字颜色
     *
     * @param colorID
     */
    public void setRightTextColor(int colorID) {
        // colorID goes straight to setTextColor, which takes a color value, so a resource id must
        // be resolved first, for example with ContextCompat.getColor. This also needs
        // addRightView(NORMALRIGHTTV) to have run.
        rightTextView.setTextColor(colorID);
    }

    /**
     * 设置文字背景颜色
     *
     * @param colorID
     */
    public void setRightTextBackgroundColor(int colorID) {
        // Same rule as above: pass a resolved color value, which is applied as the right text
        // view's background.
        rightTextView.setBackgroundColor(colorID);
    }
}
