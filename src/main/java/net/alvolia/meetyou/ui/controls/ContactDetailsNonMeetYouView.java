/*
 * Shows a contact who is not on the service: a display name with emoji handling, an avatar and,
 * depending on the static isHide flag, a dialable phone row or a certification icon. setData
 * stores the user, fills the name, avatar and phone text, then calls init(), which reads isHide to
 * decide which rows are visible and whether the phone row can dial.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class ContactDetailsNonMeetYouView extends RelativeLayout{
    private TiUserInfo userInfo;
    private TextView phoneText;
    private RelativeLayout phoneRow;
    private ImageView avatarIcon;
    private TextView nameText;
    private ImageView headIcon;
    private String displayName;
    private View topDivider;
    private View bottomDivider;
    private ImageView certIcon;

    public ContactDetailsNonMeetYouView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.inflate_non_meetyou_contact_details, this, true);
        phoneText = (TextView) findViewById(R.id.tv_contact_detail_phone_content);
        phoneRow = (RelativeLayout) findViewById(R.id.rl_contact_detail_phone);
        avatarIcon = (ImageView) findViewById(R.id.iv_contact_detail_pic);
        nameText = (TextView) findViewById(R.id.tv_my_name);
        headIcon = (ImageView) findViewById(R.id.iv_my_icon);
        topDivider=findViewById(R.id.v2);
        bottomDivider=findViewById(R.id.v3);
        certIcon=(ImageView)findViewById(R.id.iv_mycard_certification);
    }

    /**
     * Shared by every instance, not per view. init() reads it, so it must be set before setData is
     * called.
     */
    public static boolean isHide;

    public void setData(TiUserInfo data){
        userInfo = data;
        // Prefers getNickName(). If that returns null, it falls back to the nickName field, then
        // to an empty string, so displayName is never null below.
        displayName = userInfo.getNickName();
        if(displayName == null) {
            if(userInfo.nickName != null){
                displayName = userInfo.nickName;
            }else{
                displayName = "";
            }
        }
        if(userInfo.nickName != null){
            // The raw nickName field wins when it is non-empty and differs from getNickName(). For
            // example, "Annie" is shown over "Ann". When getNickName() is null and the field is
            // "Bo", both paths show "Bo".
            if(!displayName.equals(userInfo.getNickName()) && userInfo.nickName != null && !userInfo.nickName.isEmpty()){
                nameText.setText(TiEmojiHelper.findEmoji(userInfo.nickName, getContext(), 22));
            }else{
                nameText.setText(TiEmojiHelper.findEmoji(displayName, getContext(), 22));
            }
        }else{
            nameText.setText(TiEmojiHelper.findEmoji(displayName, getContext(), 22));
        }
        // A null URL shows the default head drawable. Otherwise ImageLoader loads the URL with
        // Consts.USEROPTION.
        String url = userInfo.getAvatar(true);
        if(url != null) {
            ImageLoader.getInstance().displayImage(url, headIcon, Consts.USEROPTION);
        }else{
            headIcon.setImageResource(R.drawable.img_defaulthead_nor);
        }
        // A null number shows the hidden placeholder. A non-null number of 0 or less leaves the
        // previous text in place.
        if (userInfo.getMobileNo() != null) {
            if(userInfo.getMobileNo()>0){
                phoneText.setText(userInfo.getMobileNo().toString());
            }
        }else{
            phoneText.setText("隐藏");
        }
        init();
    }

    private void init(){

        // When isHide is true, the certification icon is hidden and the phone row and both
        // dividers are shown. When it is false, the reverse holds.
        if(isHide){
            certIcon.setVisibility(View.GONE);
            phoneRow.setVisibility(View.VISIBLE);
            topDivider.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);
            // Dialing is enabled only for a positive number. Otherwise the row and icon are
            // disabled, which also stops listeners attached earlier from firing.
            if (userInfo.getMobileNo() != null&&userInfo.getMobileNo()>0 ) {
                phoneRow.setEnabled(true);
                avatarIcon.setEnabled(true);
                avatarIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_DIAL);
                        // ACTION_DIAL prefills the dialer without calling. NEW_TASK permits
                        // starting from any context.
                        intent.setData(Uri.parse("tel:"+userInfo.getMobileNo()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                });
                phoneRow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        avatarIcon.performClick();
                    }
                });
            }else{
                phoneRow.setEnabled(false);
                avatarIcon.setEnabled(false);
            }
        }else {
            certIcon.setVisibility(View.VISIBLE);
            phoneRow.setVisibility(View.GONE);
            topDivider.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);
        }
    }
}
