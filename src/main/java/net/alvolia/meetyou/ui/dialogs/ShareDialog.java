/*
 * Shows a centred, dimmed share menu for one TiSocialContent and sends each choice to a share
 * target. The two wechat rows build a title, text, thumbnail URL and link and hand them to
 * TiWXShare.weiXinWebShare. The huiyouSocial row opens SocialPostCommentActivity to forward the
 * post, and the huiyouFriend row wraps the post in a TiSocialMessage for SingleSelectUserActivity.
 * onCreate inflates the layout, hides the wechat rows and their dividers when isWeChatInstalled
 * finds no matching package, and then setupClickListeners wires the rows. Every row dismisses the
 * dialog once its action has been started.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilerix.im.model.TiSocialMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.List;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialType;
import net.alvolia.meetyou.ui.activities.SingleSelectUserActivity;
import net.alvolia.meetyou.ui.activities.SocialPostCommentActivity;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiWXShare;

public class ShareDialog extends AlertDialog{
	private TextView wechatMomentView;
	private TextView wechatFriendView;
	private TextView huiyouFriendView;
	private TextView huiyouSocialView;
	private View wechatMomentDivider;
	private View wechatFriendDivider;
	private View huiyouSocialDivider;
	private TiSocialContent content;
	/**
	 * Kept apart from getContext() because the share callbacks cast it to Activity to reach
	 * runOnUiThread, and it starts the forward and select-user activities, so it must be an
	 * Activity.
	 */
	private Context context;
	
	public ShareDialog(Context context, TiSocialContent contentInfo) {
		super(context, R.style.TiDialogGlobal);
		content = contentInfo;
		this.context = context;
		
		// Dims the screen behind the dialog at 60% and centres the dialog; dimAmount only takes
		// effect because FLAG_DIM_BEHIND is added below.
		WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.dimAmount = 0.6f;
        p.gravity = Gravity.CENTER;
        getWindow().setAttributes(p);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		
		wechatMomentView = (TextView) findViewById(R.id.dialog_share_wechatmoment);
		wechatFriendView = (TextView) findViewById(R.id.dialog_share_wechatfriend);
		huiyouSocialView = (TextView) findViewById(R.id.dialog_share_huiyousocial);
		huiyouFriendView = (TextView)findViewById(R.id.dialog_share_huiyoufriend);
		wechatMomentDivider = findViewById(R.id.divider_wechatmoment);
		wechatFriendDivider = findViewById(R.id.divider_wechatfriend);
		huiyouSocialDivider = findViewById(R.id.divider_huiyousocial);
		
		// Each row and its divider are toggled together, so no divider is left over when the
		// wechat rows are gone.
		if(isWeChatInstalled(getContext())) {
			wechatMomentView.setVisibility(View.VISIBLE);
			wechatFriendView.setVisibility(View.VISIBLE);
			wechatMomentDivider.setVisibility(View.VISIBLE);
			wechatFriendDivider.setVisibility(View.VISIBLE);
		} else {
			wechatMomentView.setVisibility(View.GONE);
			wechatFriendView.setVisibility(View.GONE);
			wechatMomentDivider.setVisibility(View.GONE);
			wechatFriendDivider.setVisibility(View.GONE);
		}
		
		((TextView)findViewById(R.id.dialog_share_title)).setText("转发到");
		
		setupClickListeners(context, content);
	}
	
	/**
	 * Scans every installed package for an exact package-name match. A null list from the
	 * PackageManager counts as not installed. Flag 0 asks for no extra package details, since only
	 * names are compared.
	 */
	private boolean isWeChatInstalled(Context context) {
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				if (pinfo.get(i).packageName.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void setupClickListeners(final Context context, final TiSocialContent content) {
		wechatMomentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shareContent = null;
				String imageUrl = null;
				String shareUrl = null;
				String shareTitle = "社群家社交圈";
				// Starts as the post's own id. Only the forward branch replaces it, with the
				// source post's id, so the link opens the post that was forwarded. If forward or
				// its message is null, the link keeps the forwarding post's own id.
				long contentId = content.contentId;
				
				// Each content type takes its text and image from its own fields, and the first
				// image in the list becomes the thumbnail after PREFIX_IMAGES_THUMB_URL is
				// prefixed. A type matching none of the three branches leaves shareUrl null.
				if(content.contentType == TiSocialContent.ORIGINALTYPE) {
					shareContent = content.message.content;
					if(content.message.urlList != null && content.message.urlList.size() > 0)
						imageUrl = Consts.PREFIX_IMAGES_THUMB_URL + content.message.urlList.get(0);
					shareUrl = Consts.SOCIAL_SHARE_URL + "?contentid=" + contentId;
				} else if(content.contentType == TiSocialContent.FORWARDTYPE) {
					if(content.forward != null && content.forward.message != null) {
						contentId = content.forward.sourceContentId;
						shareContent = content.forward.message.content;
						if(content.forward.message.urlList != null && content.forward.message.urlList.size() > 0)
							imageUrl = Consts.PREFIX_IMAGES_THUMB_URL + content.forward.message.urlList.get(0);
					}
					shareUrl = Consts.SOCIAL_SHARE_URL + "?contentid=" + contentId;
				} else if(content.contentType == TiSocialContent.EVENTTYPE) {
					if(content.event != null) {
						shareContent = content.event.subject;
						if(content.event.imgList != null && content.event.imgList.size() > 0)
							imageUrl = Consts.PREFIX_IMAGES_THUMB_URL + content.event.imgList.get(0);
					}
					// Events link to SOCIAL_EVENT_URL with an eventid parameter, while both post
					// types use SOCIAL_SHARE_URL with contentid.
					shareUrl = Consts.SOCIAL_EVENT_URL + "?eventid=" + contentId;
				}
				
				// The text always ends up 1 to 30 chars long. Null or empty becomes the default
				// string, and a 45-char post is cut to its first 30 chars by substring(0, 30).
				// Text of 30 chars or fewer passes unchanged.
				if(shareContent == null || shareContent.isEmpty())
					shareContent = "社群家分享";
				else if(shareContent.length() > 30)
					shareContent = shareContent.substring(0, 30);
				
				// The boolean argument picks the share target: false here, true in the friend row.
				TiWXShare.weiXinWebShare(new TiCallback<Integer>() {
					@Override
					public void process(Integer obj) {
						// The result is turned into a toast through runOnUiThread on the host
						// Activity. A positive code means success, a negative code means failure,
						// and zero means the user cancelled.
						final int errorCode = obj;
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (errorCode > 0) {
	                                HuiyouApplication.getInstance().shortToast("分享成功");
	                            } else if (errorCode < 0) {
	                            	HuiyouApplication.getInstance().shortToast("分享失败");
	                            } else {
	                            	HuiyouApplication.getInstance().shortToast("取消分享");
	                            }
							}
						});
					}
				}, false, context, shareContent, shareTitle, imageUrl, shareUrl);
				
				// Dismissed as soon as weiXinWebShare returns, without waiting for the callback,
				// which only raises a toast.
				dismiss();
			}
		});
		
		wechatFriendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shareContent = null;
				String imageUrl = null;
				String shareUrl = null;
				// Builds its values with the same steps as the moment row, but uses its own title
				// string.
				String shareTitle = "这条内容很精彩，赶紧来围观吧！";
				long contentId = content.contentId;
				if(content.contentType == TiSocialContent.ORIGINALTYPE) {
					shareContent = content.message.content;
					if(content.message.urlList != null && content.message.urlList.size() > 0)
						imageUrl = Consts.PREFIX_IMAGES_THUMB_URL + content.message.urlList.get(0);
					shareUrl = Consts.SOCIAL_SHARE_URL + "?contentid=" + contentId;
				} else if(content.contentType == TiSocialContent.FORWARDTYPE) {
					if(content.forward != null && content.forward.message != null) {
						contentId = content.forward.sourceContentId;
						shareContent = content.forward.message.content;
						if(content.forward.message.urlList != null && content.forward.message.urlList.size() > 0)
							imageUrl = Consts.PREFIX_IMAGES_THUMB_URL + content.forward.message.urlList.get(0);
					}
					shareUrl = Consts.SOCIAL_SHARE_URL + "?contentid=" + contentId;
				} else if(content.contentType == TiSocialContent.EVENTTYPE) {
					if(content.event != null) {
						shareContent = content.event.subject;
						if(content.event.imgList != null && content.event.imgList.size() > 0)
							imageUrl = Consts.PREFIX_IMAGES_THUMB_URL + content.event.imgList.get(0);
					}
					shareUrl = Consts.SOCIAL_EVENT_URL + "?eventid=" + contentId;
				}
				
				if(shareContent == null || shareContent.isEmpty())
					shareContent = "社群家分享";
				else if(shareContent.length() > 30)
					shareContent = shareContent.substring(0, 30);
				
				TiWXShare.weiXinWebShare(new TiCallback<Integer>() {
					@Override
					public void process(Integer obj) {
						final int errorCode = obj;
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (errorCode > 0) {
	                                HuiyouApplication.getInstance().shortToast("分享成功");
	                            } else if (errorCode < 0) {
	                            	HuiyouApplication.getInstance().shortToast("分享失败");
	                            } else {
	                            	HuiyouApplication.getInstance().shortToast("取消分享");
	                            }
							}
						});
					}
				}, true, context, shareTitle, shareContent, imageUrl, shareUrl);
				
				dismiss();
			}
		});
		
		huiyouSocialView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only SOCIAL and MYSOCIAL content is forwarded into the feed. For any other
				// socialType the row just closes the dialog.
				if(content.socialType == TiSocialType.SOCIAL 
						|| content.socialType == TiSocialType.MYSOCIAL) {
					Intent i = new Intent(context, SocialPostCommentActivity.class);
					i.putExtra("CONTENT_ID", content.contentId);
					i.putExtra("IS_FORWARD", true);
					i.putExtra("DISABLE_FORWARD", false);
                    i.putExtra("SOCIAL_TYPE", content.socialType);
                    // The full content object goes through a static field because the Intent
                    // carries only the id and flags. It is set before startActivity so that it is
                    // already in place when the activity starts.
                    SocialPostCommentActivity._content = content;
					context.startActivity(i);
				}
				dismiss();
			}
		});
		
		huiyouFriendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TiSocialMessage socialMessage = new TiSocialMessage();
				// The post is turned into a chat message first. SingleSelectUserActivity then
				// receives it with SOCIALMESSAGE as the mode and false as the flag.
				socialMessage.setSocialMessageFromSocialContent(content);
				SingleSelectUserActivity.goToSingleSelectUserActivity(context, false, SingleSelectUserActivity.SOCIALMESSAGE, socialMessage);
				dismiss();
			}
		});
	}
}
