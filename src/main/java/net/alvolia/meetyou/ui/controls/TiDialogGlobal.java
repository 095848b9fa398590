/*
 * Builds a styled dialog whose visible layout sections are picked by the style code given to the
 * constructor. Title, content and button settings are only stored by their setters. They are
 * copied into views when onCreate runs on the first show, so they must be set before then. Methods
 * that touch views directly work only after that. While the dialog is shown, the host window's
 * alpha is toggled through Consts. The delete helpers call the network layer and post each result
 * back through a Handler before running the caller's callback.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.utils.Consts;

public class TiDialogGlobal extends AlertDialog {

    /**
     * Values compared against TiSocialContent.contentType in deletedSocial: 2 selects the
     * forward-delete path, and 16 takes the same content-delete path as 1.
     */
    private final int ORIGINAL = 1; // contentType
    private final int FORWARD = 2;
    private final int EVENT = 16;

    private String title;
    private String content;
    private String rightText;
    private String leftText;
    private View.OnClickListener rightListener;
    private View.OnClickListener leftListener;
    private Context _context;
    private AlertDialog _dialog;
    private TextView dialogGlobalNorTitle;
    private TextView dialogOnlytitle;
    private TextView dialogGlobalContent;
    private RelativeLayout dialogGlobalButtonLayout;
    private TextView dialogGlobalButtonRight;
    private TextView dialogGlobalButtonLeft;
    private ImageView dialog_ringImg;
    private RotateAnimation loadAnimation;       /// 正在加载动画
    /**
     * Holds one of the style constants below. It is fixed at construction and read once in
     * init_findViewById to decide which sections appear.
     */
    private int _state; // 弹框风格
    public CommentStar dialogCommentStar;

    // 风格样式
    public static final int NOR = 10;
    public static final int ONLYTITLE = 11;
    public static final int COPY = 12;
    public static final int SAVEIMG = 13;
    public static final int ONLYREPORT = 14;
    public static final int COMMENTSTAR = 15;

    private TextView dialogCopyText;
    private LinearLayout dialogCopyLayout;
    private TextView dialogReportText;
    private View dialogDividerV1;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the dialog; network results are posted through it back to that thread.
     */
    private Handler _handler;

    public TiDialogGlobal(Context context, int state) {
        super(context, R.style.TiDialogGlobal);
        this._state = state;
        this._context = context;
        this._dialog = this;
        this._handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_global);
        this.init_findViewById();
        // The window is fixed at 250 dp wide, converted to pixels by the screen density (density
        // 2.0 gives 500 px), while its height follows the content.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        float density = _context.getResources().getDisplayMetrics().density;
        params.width = (int) (250 * density);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        // These listeners pass true to Consts.setWindowsAlpha when the dialog appears and false
        // when it goes away.
        this.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                Consts.setWindowsAlpha(_context, false);
            }
        });
        this.setOnShowListener(new OnShowListener() {
            public void onShow(DialogInterface dialog) {
                Consts.setWindowsAlpha(_context, true);
            }
        });
    }

    /**
     * Runs only from onCreate, so any setter call made after the first show never reaches the
     * views. It looks up each view, reveals the sections for _state and copies the stored texts
     * and listeners into them.
     */
    private void init_findViewById() {
        dialogGlobalNorTitle = (TextView) _dialog.findViewById(R.id.dialog_global_nor_title);
        dialogGlobalContent = (TextView) _dialog.findViewById(R.id.dialog_global_content);

        dialog_ringImg = (ImageView) _dialog.findViewById(R.id.dialog_ring);
        dialogOnlytitle = (TextView) _dialog.findViewById(R.id.dialog_onlytitle);
        dialogGlobalButtonLayout = (RelativeLayout) _dialog.findViewById(R.id.dialog_cancel_button_layout);
        dialogGlobalButtonRight = (TextView) _dialog.findViewById(R.id.dialog_global_button_right);
        dialogGlobalButtonLeft = (TextView) _dialog.findViewById(R.id.dialog_global_button_left);
        dialogCopyLayout = (LinearLayout) _dialog.findViewById(R.id.dialog_copy_layout);
        dialogCopyText = (TextView) _dialog.findViewById(R.id.dialog_copy_text);
        dialogReportText = (TextView) _dialog.findViewById(R.id.dialog_report_text);
        dialogDividerV1 = _dialog.findViewById(R.id.dialog_divider_v1);
        dialogCommentStar = (CommentStar) _dialog.findViewById(R.id.dialog_commentstar);

        // Each style only turns sections on or hides parts of the copy layout; anything left
        // untouched keeps the visibility the layout file gives it.
        switch (this._state) {
            case NOR:
                dialogGlobalNorTitle.setVisibility(View.VISIBLE);
                dialogGlobalContent.setVisibility(View.VISIBLE);
                dialogGlobalNorTitle.setText(title);
                dialogGlobalContent.setText(content);
                dialogGlobalButtonLayout.setVisibility(View.VISIBLE);
                // The three styles with a button row use the private helper, so the back key
                // cancels but a tap outside does not; the copy-menu styles keep the dialog
                // defaults.
                setCancelable();
                break;
            case ONLYTITLE:
                dialogOnlytitle.setVisibility(View.VISIBLE);
                dialogOnlytitle.setText(title);
                dialogGlobalButtonLayout.setVisibility(View.VISIBLE);
                setCancelable();
                break;
            case COPY:
                dialogCopyLayout.setVisibility(View.VISIBLE);
                break;
            // SAVEIMG and ONLYREPORT reuse the copy layout but hide one of its two entries: the
            // report entry here, the copy entry in ONLYREPORT.
            case SAVEIMG:
                dialogCopyLayout.setVisibility(View.VISIBLE);
                dialogReportText.setVisibility(View.GONE);
                break;
            case ONLYREPORT:
                dialogCopyLayout.setVisibility(View.VISIBLE);
                dialogCopyText.setVisibility(View.GONE);
                dialogDividerV1.setBackgroundColor(ContextCompat.getColor(_context, R.color.tab_bgcolor));
                break;
            case COMMENTSTAR:
                dialogOnlytitle.setVisibility(View.VISIBLE);
                dialogOnlytitle.setText(title);
                dialogCommentStar.setVisibility(View.VISIBLE);
                dialogGlobalButtonLayout.setVisibility(View.VISIBLE);
                setCancelable();
                break;
            default:
                break;
        }

        // Applied for every style, even where the button row stays hidden; a null text leaves the
        // button blank and a null listener leaves it without a click handler.
        dialogGlobalButtonRight.setText(this.rightText);
        dialogGlobalButtonRight.setOnClickListener(rightListener);

        dialogGlobalButtonLeft.setText(leftText);
        dialogGlobalButtonLeft.setOnClickListener(leftListener);

    }

    /**
     * 标题
     *
     * @param str
     */
    public void setTiDialogTitle(String str) {
        this.title = str;
    }

    /**
     * 主要内容
     *
     * @param str
     */
    public void setContentMessage(String str) {
        this.content = str;
    }

    /**
     * 右边按钮点击事件
     *
     * @param rightText
     * @param listener
     */
    public void setRightTextAndClickListener(String rightText, View.OnClickListener listener) {
        // Only stored; the values reach the button in init_findViewById, so call this before the
        // dialog is first shown.
        this.rightText = rightText;
        this.rightListener = listener;
    }

    /**
     * 左边按钮点击事件
     *
     * @param leftText
     * @param listener
     */
    public void setLeftTextAndClickListener(String leftText, View.OnClickListener listener) {
        this.leftText = leftText;
        this.leftListener = listener;
    }

    /**
     * 加载动画
     */
    public void startRingAnim() {

        // Needs the views, so call it after the dialog is shown. A linear interpolator keeps the
        // rotation speed constant. The content is made INVISIBLE rather than GONE, so the dialog
        // keeps its size while the ring spins.
        loadAnimation = (RotateAnimation) AnimationUtils.loadAnimation(_context, R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        loadAnimation.setInterpolator(lir);
        dialog_ringImg.setVisibility(View.VISIBLE);
        dialog_ringImg.setAnimation(loadAnimation);
        dialogGlobalContent.setVisibility(View.INVISIBLE);

    }

    /**
     * 删除内容和转发
     *
     * @param bm
     */
    public void deletedSocial(TiSocialContent bm, final TiDialogCallback callback) {
        // Content types 1 and 16 go through deleteContent, and type 2 through deleteComment; for
        // any other type no request is sent and the dialog stays open.
        if (bm.contentType == 1 || bm.contentType == EVENT) {
            SocialWorker.deleteContent(bm.socialType, bm.contentId, new TiCallback<Long>() {
                @Override
                public void process(final Long id) {
                    // The result is re-posted to the handler's thread before the UI is touched. A
                    // non-null id counts as success and runs the caller's callback, while null
                    // shows a failure toast.
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (id != null) {
                                callback.callback();
                            } else {
                                HuiyouApplication.getInstance().shortToast("删除失败!");
                            }
                            // Dismissed after both success and failure.
                            _dialog.dismiss();
                        }
                    });
                }
            });
        } else if (bm.contentType == FORWARD) {
            // The forwarded message's content id is passed with this item's id, so
            // bm.forward.message must be set for forward items.
            SocialWorker.deleteComment(FORWARD, bm.contentId, bm.forward.message.contentId, new TiCallback<Long>() {
                @Override
                public void process(final Long id) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (id != null) {
                                callback.callback();
                            } else {
                                HuiyouApplication.getInstance().shortToast("删除失败!");
                            }
                            _dialog.dismiss();
                        }
                    });
                }
            });

        }
    }

    /**
     * 复制按钮点击事件
     *
     * @param listener
     */
    public void setDialogCopyListener(View.OnClickListener listener) {
        // dialogCopyText is null until onCreate has run, so set this only after the dialog has
        // been shown.
        dialogCopyText.setOnClickListener(listener);
    }

    /**
     * 举报按钮点击事件
     *
     * @param listener
     */
    public void setDialogReportListener(View.OnClickListener listener) {
        dialogReportText.setOnClickListener(listener);
    }

    /**
     * 删除好友
     *
     * @param bm
     */
    public void deletedContact(TiUserInfo bm, final TiDialogCallback callback) {
        // Unlike deletedSocial, this path never dismisses the dialog. The callback runs on the
        // handler's thread only when the result is true; otherwise a retry toast appears.
        ServiceProcessor.deleteContact(bm, new TiCallback<Boolean>() {
            @Override
            public void process(final Boolean result) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            callback.callback();
                        } else {
                            HuiyouApplication.getInstance().shortToast("删除失败，请重试");
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取好评星数
     *
     * @return
     */
    public int getDialogCommentLevel() {
        // Reads the level from the star view, which is made visible only in the COMMENTSTAR style,
        // and only after the dialog has been created.
        return dialogCommentStar.getCommentLevel();
    }

    /**
     * 对话框显示
     */
    public void dialogShow() {
        show();
    }

    /**
     * 关闭
     */
    public void dialogClose() {
        dismiss();
    }

    /**
     * Overloads the platform setCancelable(boolean) with the pair used by the button-row styles:
     * cancellable by the back key, not by outside touches.
     */
    private void setCancelable() {
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    public interface TiDialogCallback {
        public void callback();
    }

}
