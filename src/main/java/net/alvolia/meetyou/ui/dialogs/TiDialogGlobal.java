/*
 * Builds a dimmed dialog, 250 dp wide, whose visible sections depend on a state constant given at
 * construction: title with message and two buttons, title only, copy/report or save/report menus,
 * report only, or a star rating. Callers fill in texts, listeners and disable flags through
 * setters before show(). onCreate then runs initViews once, which reads those fields, picks the
 * sections in a switch and binds the button texts and listeners. The dialog also sends delete
 * requests for a social post or a contact through SocialWorker and ServiceProcessor, and a Handler
 * carries the results back to the caller's TiDialogCallback.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.content.Context;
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
import net.alvolia.meetyou.network.SocialCommentType;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.controls.CommentStar;
import net.alvolia.meetyou.utils.Consts;

public class TiDialogGlobal extends AlertDialog {
	
	/**
	 * State codes given to the constructor. initViews switches on them to choose which parts of
	 * dialog_global become visible. Any other value reaches the default case and changes nothing.
	 */
	public static final int NOR = 10;
	public static final int ONLYTITLE = 11;
	public static final int COPY = 12;
	public static final int SAVEIMG = 13;
	public static final int ONLYREPORT = 14;
	public static final int COMMENTSTAR = 15;

	
	private int dialogState;
	private TextView dialogTitleView;
	private TextView dialogContentView;
	private TextView dialogOnlyTitleView;
	private TextView dialogTextRight;
	private TextView dialogTextLeft;
	private RotateAnimation loadAnimation;
	private ImageView imgRotateRing;
	private RelativeLayout dialogCancelLayout;
	private TextView dialogCopyText;
	private TextView dialogReportText; 
	private View dialogDivider;
	private String dialogTitle;
	private Context context;
	private String content;
	private String rightString;
	private String leftString;
	private View.OnClickListener rightListener;
	private boolean rightDisable; 
    private View.OnClickListener leftListener;
    private boolean leftDisable;
    private LinearLayout copyLayout;
    /**
     * Same object as this, kept so the anonymous Runnables can dismiss the dialog; initViews also
     * looks up views through it.
     */
    private AlertDialog self;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the dialog.
     * The delete callbacks use it to get back to that thread before touching views or callers.
     */
    private Handler handler;
    public CommentStar dialogCommentStar;
    
	public TiDialogGlobal(Context context, int state) {
		super(context, R.style.TiDialogGlobal);
		this.dialogState = state;
		this.context = context;
		self = this;
		handler = new Handler();

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_global);
		// Views exist only from this point on. Setters that just store fields take effect only if
		// they are called before the first show().
		initViews();
		
		WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        // 250 dp converted to pixels: at density 2.0 the width is 500 px, at 3.0 it is 750 px. The
        // height wraps the content.
        final float dpi = context.getResources().getDisplayMetrics().density;
        p.width = (int)(250 * dpi);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.dimAmount = 0.6f;
        getWindow().setAttributes(p);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	private void initViews() {
		dialogTitleView = (TextView) self.findViewById(R.id.dialog_global_nor_title);
		dialogContentView = (TextView) self.findViewById(R.id.dialog_global_content);
		imgRotateRing = (ImageView) self.findViewById(R.id.dialog_ring);
		dialogOnlyTitleView = (TextView) self.findViewById(R.id.dialog_onlytitle);
		dialogCancelLayout = (RelativeLayout) self.findViewById(R.id.dialog_cancel_button_layout);
		dialogTextRight = (TextView) self.findViewById(R.id.dialog_global_button_right);
		dialogTextLeft = (TextView) self.findViewById(R.id.dialog_global_button_left);
		copyLayout = (LinearLayout) self.findViewById(R.id.dialog_copy_layout);
		dialogCopyText = (TextView) self.findViewById(R.id.dialog_copy_text);
		dialogReportText = (TextView) self.findViewById(R.id.dialog_report_text);
		dialogDivider = self.findViewById(R.id.dialog_divider_v1);
		dialogCommentStar = (CommentStar) self.findViewById(R.id.dialog_commentstar);

		
		switch (dialogState) {
		case NOR:
			dialogTitleView.setVisibility(View.VISIBLE);
			dialogContentView.setVisibility(View.VISIBLE);
			dialogTitleView.setText(dialogTitle);
			dialogContentView.setText(content);
			dialogCancelLayout.setVisibility(View.VISIBLE);
			// The disable flags are applied only in the NOR state; every other state ignores them.
			if(rightDisable)dialogTextRight.setEnabled(false);
			if(leftDisable)dialogTextLeft.setEnabled(false);
			
			setDefaultCancelBehavior();
			break;

		case ONLYTITLE:
			dialogOnlyTitleView.setVisibility(View.VISIBLE);
			dialogOnlyTitleView.setText(dialogTitle);
			dialogCancelLayout.setVisibility(View.VISIBLE);
			
			setDefaultCancelBehavior();
			break;
		
		case COPY:
			copyLayout.setVisibility(View.VISIBLE);
			break;
		case SAVEIMG:
			// SAVEIMG reuses the copy/report menu with the report row hidden. ONLYREPORT instead
			// hides the copy row and recolours the divider with tab_bgcolor.
			copyLayout.setVisibility(View.VISIBLE);
			dialogReportText.setVisibility(View.GONE);
			break;
		case ONLYREPORT:
			copyLayout.setVisibility(View.VISIBLE);
			dialogCopyText.setVisibility(View.GONE);
			dialogDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.tab_bgcolor));
			break;
		case COMMENTSTAR:
			dialogOnlyTitleView.setVisibility(View.VISIBLE);
			dialogOnlyTitleView.setText(dialogTitle);
			dialogCommentStar.setVisibility(View.VISIBLE);
			dialogCancelLayout.setVisibility(View.VISIBLE);
			setDefaultCancelBehavior();
			break;
		default:
			break;
		}
		
		// Bound in every state, even when the cancel layout stays hidden. If the setter was never
		// called, the null values leave the text empty and no click listener.
		dialogTextRight.setText(rightString);
		dialogTextRight.setOnClickListener(rightListener);
		dialogTextLeft.setText(leftString);
		dialogTextLeft.setOnClickListener(leftListener);
	}
	
	public void setTiDialogTitle(String title){
		this.dialogTitle = title;
	}
	
	public void setContentMessage(String content){
		this.content = content;
	}
	
	/**
	 * Only stores the values; initViews applies them, so call this before the dialog is first
	 * shown.
	 */
	public void setRightTextAndClickListener(String str, View.OnClickListener listener){
		this.rightString = str;
		this.rightListener = listener;
	}
	
	/**
	 * Like the right-button setter, this takes effect only if called before show().
	 */
	public void setLeftTextAndClickListener(String str, View.OnClickListener listener){
		this.leftString = str;
		this.leftListener = listener;
	}
	
	/**
	 * Read only by the NOR branch of initViews, so it must be set before show().
	 */
	public void setRightTextUnEnable(){
		this.rightDisable = true;;
	}
	
	public void setLeftTextUnEnable(){
		this.leftDisable = true;
	}
	
	/**
	 * Uses views found by initViews, so call it after show(). It swaps the message for the
	 * spinning ring, and INVISIBLE keeps the message's space. The linear interpolator gives a
	 * constant rotation speed.
	 */
	public void startRingAnim(){
		loadAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        loadAnimation.setInterpolator(lir);
        imgRotateRing.setVisibility(View.VISIBLE);
        imgRotateRing.setAnimation(loadAnimation);
        dialogContentView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Original and event posts are deleted as content, using socialType and contentId. A forward
	 * is deleted as a FORWARD comment, using both the post's contentId and
	 * forward.message.contentId. A non-null id means success and runs the callback; null shows a
	 * failure toast. Either way the dialog is dismissed on the handler's thread. Any other content
	 * type sends no request and leaves the dialog open.
	 */
	public void deletedSocial(TiSocialContent content, final TiDialogCallback callback) {
		if(content.contentType == TiSocialContent.ORIGINALTYPE
				|| content.contentType == TiSocialContent.EVENTTYPE) {
			SocialWorker.deleteContent(content.socialType, content.contentId, 
					new TiCallback<Long>() {
				@Override
				public void process(final Long id) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(id != null) {
								callback.callback();					
							} else {
								HuiyouApplication.getInstance().shortToast("删除失败!");
							}
							self.dismiss();
						}
					});
				}
			});
		}else if(content.contentType == TiSocialContent.FORWARDTYPE) {
			SocialWorker.deleteComment(SocialCommentType.FORWARD, content.contentId, 
					content.forward.message.contentId, new TiCallback<Long>() {
				@Override
				public void process(final Long id) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(id != null) {
								callback.callback();
							} else {
								HuiyouApplication.getInstance().shortToast("删除失败!");
							}
							self.dismiss();
						}
					});
				}
			});
		}
	}
	
	/**
	 * Writes straight to the view, so it works only once onCreate has run, that is after show().
	 */
	public void setDialogCopyListener(View.OnClickListener listener) {
		dialogCopyText.setOnClickListener(listener);
	}
	
	public void setDialogReportListener(View.OnClickListener listener) {
		dialogReportText.setOnClickListener(listener);
	}

	/**
	 * Unlike deletedSocial, this never dismisses the dialog. true runs the callback and false
	 * shows a retry toast, so the caller must close the dialog.
	 */
	public void deletedContact(TiUserInfo userInfo, final TiDialogCallback callback) {
		ServiceProcessor.deleteContact(userInfo, new TiCallback<Boolean>() {
			@Override
			public void process(final Boolean aBoolean){
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(aBoolean) {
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
	 * Reads the current level from the CommentStar view. The value means something in the
	 * COMMENTSTAR state, and only after show().
	 */
	public int getDialogCommentLevel(){
		return dialogCommentStar.getCommentLevel();
	}
	
	public void dialogShow(){
		show();
	}
	
	public void dialogClose(){
		dismiss();
	}
	
	/**
	 * Outside touches are ignored while the back key still cancels. Used by the states that show
	 * the cancel button layout.
	 */
	private void setDefaultCancelBehavior() {
		setCanceledOnTouchOutside(false);
		setCancelable(true);
	}
	
	public interface TiDialogCallback {
		public void callback();
	}
	
	/**
	 * Applies the same 250 dp width, wrapped height and 0.6 dim to any AlertDialog. Density comes
	 * from the application via Consts.getDensity, so no Context of the dialog is needed.
	 */
	public static void initAlertDialog(AlertDialog dialog) {
		WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        final float dpi = Consts.getDensity(HuiyouApplication.getInstance());
        
        p.width = (int)(250 * dpi);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.dimAmount = 0.6f;
        dialog.getWindow().setAttributes(p);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
}
