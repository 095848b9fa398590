/*
 * Shows a red envelope: the sender's avatar and nickname, the order body rendered with emoji, and
 * a layout chosen by the int in header 0x07 of the message passed in. For key 1 the sign image
 * becomes a claim button: tapping it dismisses the dialog and calls BonusProcessor.sendPickBonus
 * with the order string. The reply is handled on the activity's UI thread, where header 0x07 of
 * the reply picks one of three outcomes: reshowing this dialog with a result text, opening
 * RedEnvelopeDetailsActivity, or a failure toast. showMessage rearranges the views for result keys
 * 4, 5 and 6 and is used both when the dialog opens and after a claim. The context is cast to
 * Activity in the claim path, so it must be one there.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.activities.RedEnvelopeDetailsActivity;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class RedEnvelopeDialog extends AlertDialog {

	private Context context;
	private TiBonusOrder order;
	private TiUserInfo userInfo;
	private ImageView closeButton;
	private TextView welcomeText;
	private TextView nameText;
	private ImageView avatarImage;
	private ImageView signImage;
	private TextView lookText;
	private boolean isSender;
	private TextView lookTextAlt;
    private TiMessage message;
    private TextView welcomeOtherText;
    private TextView tipText;

    /**
     * The dialog can be cancelled by back or an outside touch. tiMessage must carry header 0x07,
     * because initContent reads it without a null check.
     */
    public RedEnvelopeDialog(Context context, TiBonusOrder order,
			TiUserInfo userInfo, TiMessage tiMessage,
			boolean isSender) {
		super(context, R.style.TiDialogGlobal);

		this.context = context;
		this.order = order;
		this.userInfo = userInfo;
		this.isSender = isSender;
        this.message=tiMessage;
		setCanceledOnTouchOutside(true);
		setCancelable(true);

		WindowManager.LayoutParams p = new WindowManager.LayoutParams();

		float density = context.getResources().getDisplayMetrics().density;

		p.width = (int) (250 * density);
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.dimAmount = 0.6f;

		getWindow().setAttributes(p);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_red_envelope);

		initFindView();
		initContent();
	}

	private void initFindView() {
		closeButton = (ImageView) findViewById(R.id.iv_close);
		avatarImage = (ImageView) findViewById(R.id.iv_head);
		nameText = (TextView) findViewById(R.id.tv_who);
		tipText = (TextView) findViewById(R.id.tv_tip);
		welcomeText = (TextView) findViewById(R.id.tv_welcome);
		signImage = (ImageView) findViewById(R.id.iv_sign);
		lookText = (TextView) findViewById(R.id.tv_look);
		lookTextAlt = (TextView) findViewById(R.id.tv_look2);
        welcomeOtherText=(TextView)findViewById(R.id.tv_welcome_other);
	}

	private void initContent() {
        // Key 1 sets up the claim button, and keys 4, 5 and 6 show the message body. Any other
        // value leaves only the order body, avatar, name and the link listeners.
        int key=message.getHeader((byte) 0x07).getInt();
        // The order body is placed first; showMessage may later replace it or hide it.
        welcomeText.setText(TiEmojiHelper.findEmoji(order.body, context, 20));
        switch (key){
            case 1:
                // Only the sender gets the visible link to the details screen in the claim layout.
                if (isSender) {
                    lookText.setVisibility(View.VISIBLE);
                    lookText.setText("看看大家的手气");
                } else {
                    lookText.setVisibility(View.GONE);
                }
                signImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the request, and the same instance is
                        // shown again for result keys 4, 5 and 6. The isShowing and isFinishing
                        // checks stop a second show and a show over a finishing activity.
                        dismiss();
                        BonusProcessor.sendPickBonus(order.orderString,
                                new TiCallback() {
                                    @Override
                                    public void process(Object o) {
                                        handleMessage((TiMessage) o);
                                    }

                                    public void handleMessage(final TiMessage tiMessage) {
                                        ((Activity) context)
                                                .runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (tiMessage != null) {
                                                            // This key comes from the reply and shadows the
                                                            // outer key. Keys 6, 4 and 5 take the same path and
                                                            // need a non-null body; with a null body nothing
                                                            // happens and no toast is shown. Keys 2 and 3 open
                                                            // the details screen without reshowing the dialog.
                                                            // Any other key, or a null reply, gives the failure
                                                            // toast.
                                                            int key=tiMessage.getHeader((byte)0x07).getInt();
                                                            switch (key){
                                                                case 6:
                                                                    if(tiMessage.getBody() != null) {
                                                                        String body = tiMessage.getBody().getString();
                                                                        showMessage(body,key);
                                                                        if(!isShowing() && !((Activity) context).isFinishing())
                                                                            show();
                                                                    }
                                                                    break;
                                                                case 2:
                                                                case 3:
                                                                    RedEnvelopeDetailsActivity
                                                                            .gotoRedEnvelopeDetailsActivity(
                                                                                    context, order,
                                                                                    userInfo,
                                                                                    isSender);
                                                                    break;
                                                                case 4:
                                                                case 5:
                                                                    if(tiMessage.getBody() != null){
                                                                        String body = tiMessage.getBody().getString();
                                                                        showMessage(body,key);
                                                                        if(!isShowing() && !((Activity) context).isFinishing())
                                                                            show();
                                                                    }
                                                                    break;
                                                                default:
                                                                    HuiyouApplication.getInstance().shortToast("领取红包失败...");
                                                                    break;
                                                            }
                                                        } else {
                                                            HuiyouApplication
                                                                    .getInstance().shortToast(
                                                                    "领取红包失败...");
                                                        }
                                                    }
                                                });
                                    }
                                });
                    }
                });
                break;
            case 4:
            case 5:
            case 6:
                if (message.getBody() != null) {
                    String body = message.getBody().getString();
                    showMessage(body,key);
                }
                break;
            default:
                break;
        }
		// The close button only dismisses the dialog and sends no request.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The avatar is loaded only when a URL exists, using the round image options. The nickname
		// is always set.
		String url = userInfo.getAvatar(true);

		if (url != null) {
			ImageLoader.getInstance().displayImage(url, avatarImage,
					Consts.ROUNDIMGOPTION);
		}

		nameText.setText(userInfo.getNickName());

		// Both links dismiss the dialog and open the details screen with the same order, user and
		// sender flag. The second link becomes visible only through showMessage.
		lookText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();

				RedEnvelopeDetailsActivity.gotoRedEnvelopeDetailsActivity(
						context, order, userInfo, isSender);
			}
		});

		lookTextAlt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();

				RedEnvelopeDetailsActivity.gotoRedEnvelopeDetailsActivity(
						context, order, userInfo, isSender);
			}
		});
	}

    /**
     * The tip is always hidden. Key 4 shows the body in the main welcome text, swaps the sign
     * image drawable, and labels the link by order type: type 1 shows a details label, other types
     * show the everyone's-luck label. Keys 5 and 6 move the body into the other welcome text and
     * hide the sign. They show the second link only for order type 2 and when the viewer is the
     * sender. Other keys change only the tip.
     */
    private void showMessage(String body,int key) {
        tipText.setVisibility(View.GONE);
        if(key == 4){
            welcomeText.setVisibility(View.VISIBLE);
            welcomeText.setText(TiEmojiHelper.findEmoji(body,context,20));
            signImage.setVisibility(View.VISIBLE);
            signImage.setImageResource(R.drawable.pic_hongbaodaguoqixin);
            lookText.setVisibility(View.VISIBLE);
            if(order.type == 1){
                lookText.setText("查看详情");
            }else {
                lookText.setText("看看大家手气");
            }
        } else if(key == 5||key == 6){
            welcomeText.setVisibility(View.GONE);
            welcomeOtherText.setVisibility(View.VISIBLE);
            welcomeOtherText.setText(TiEmojiHelper.findEmoji(body,context,20));
            signImage.setVisibility(View.GONE);
            if(order.type == 2&&isSender ){
                lookTextAlt.setVisibility(View.VISIBLE);
                lookTextAlt.setText("查看详情");
            }
        }
    }
}
