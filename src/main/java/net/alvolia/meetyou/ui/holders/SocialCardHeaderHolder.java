/*
 * Binds a header card at the top of a list in one of two modes chosen from the logged-in user held
 * by LoginInfo: a recommendation card for a given user, or a card showing the logged-in user with
 * a button that opens PersonalSetActivity. The constructor only resolves views; setTiUserInfo must
 * run on every bind, because it resets visibility, text, the avatar and click listeners. The
 * avatar URL last loaded is kept in the image view's tag across binds.
 */
package net.alvolia.meetyou.ui.holders;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.PersonalSetActivity;
import net.alvolia.meetyou.utils.Consts;

public class SocialCardHeaderHolder extends RecyclerView.ViewHolder{
    /**
     * Shared by both modes; its tag holds the avatar URL last passed to ImageLoader, or null after
     * the default head was set.
     */
    private ImageView headerUserpicImg;

    private RelativeLayout completeInfoCardLayout;
    private TextView completeInfoCardUsername;
    private TextView completeInfoCardButton;

    private LinearLayout recommendCardLayout;
    private TextView recommendCardUsername;
    private RelativeLayout recommendTagLayout;
    private TextView recommendTag1;
    private TextView recommendTag2;
    private TextView recommendTag3;
    private ImageView recommendCardImg;

    public SocialCardHeaderHolder(View itemView) {
        super(itemView);

        headerUserpicImg= (ImageView) itemView.findViewById(R.id.card_headerview_userpic);
        completeInfoCardLayout= (RelativeLayout) itemView.findViewById(R.id.completeinfocard_layout);
        completeInfoCardUsername= (TextView) itemView.findViewById(R.id.completeinfocard_username);
        completeInfoCardButton= (TextView) itemView.findViewById(R.id.completeinfocard_button);

        recommendCardLayout= (LinearLayout) itemView.findViewById(R.id.recommendcard_layout);
        recommendCardUsername= (TextView) itemView.findViewById(R.id.recommendcard_username);
        recommendTagLayout= (RelativeLayout) itemView.findViewById(R.id.recommend_tag_layout);
        recommendTag1= (TextView) itemView.findViewById(R.id.recommend_tag1);
        recommendTag2= (TextView) itemView.findViewById(R.id.recommend_tag2);
        recommendTag3= (TextView) itemView.findViewById(R.id.recommend_tag3);
        recommendCardImg= (ImageView) itemView.findViewById(R.id.recommendcard_img);
    }

    /**
     * The passed user is read only in the recommendation branch, so it must be non-null there; the
     * other branch shows only the logged-in user.
     */
    public void setTiUserInfo(final TiUserInfo user) {
        TiUserInfo loginUserInfo = LoginInfo.getInstance().userInfo;
        // Recommendation mode when nobody is logged in or the logged-in gender is anything but 0,
        // e.g. 1; only a logged-in user with gender 0 reaches the else branch.
        if (loginUserInfo == null || loginUserInfo.gender != 0) {
            completeInfoCardLayout.setVisibility(View.GONE);
            completeInfoCardButton.setVisibility(View.GONE);
            recommendCardLayout.setVisibility(View.VISIBLE);
            recommendCardImg.setVisibility(View.VISIBLE);

            String userPicUrl = user.getAvatar(true);
            // The tag holds the URL last requested for this image view. A pending load for another
            // URL is cancelled first so an earlier request cannot overwrite the picture after the
            // row is recycled.
            if(headerUserpicImg.getTag() != null && !headerUserpicImg.getTag().equals(userPicUrl)){
                ImageLoader.getInstance().cancelDisplayTask(headerUserpicImg);
            }
            // Loads only a non-empty URL that differs from the tag: tag a with URL b cancels,
            // loads b and stores b; tag b with URL b does nothing, so rebinding the same user does
            // not reload; a null or empty URL cancels any pending load, shows the default head and
            // clears the tag.
            if(userPicUrl != null && userPicUrl.length() != 0){
                if(headerUserpicImg.getTag() == null || !userPicUrl.equals(headerUserpicImg.getTag())){
                    ImageLoader.getInstance().displayImage(userPicUrl, headerUserpicImg, Consts.USEROPTION);
                    headerUserpicImg.setTag(userPicUrl);
                }
            }else{
                headerUserpicImg.setImageResource(R.drawable.img_bigdefaulthead_nor);
                headerUserpicImg.setTag(null);
            }

            recommendCardUsername.setText(user.getNickName());
            // The tag row hides only when both resident and industry are null; otherwise tag1
            // shows resident and tag2 the industry's labelName, each hidden on its own when null,
            // and tag3 is always hidden.
            if (user.resident == null && user.industry == null) {
                recommendTagLayout.setVisibility(View.GONE);
            } else {
                recommendTagLayout.setVisibility(View.VISIBLE);
                if (user.resident != null) {
                    recommendTag1.setVisibility(View.VISIBLE);
                    recommendTag1.setText(user.resident);
                } else {
                    recommendTag1.setVisibility(View.GONE);
                }
                if (user.industry != null) {
                    recommendTag2.setVisibility(View.VISIBLE);
                    recommendTag2.setText(user.industry.labelName);
                } else {
                    recommendTag2.setVisibility(View.GONE);
                }
                recommendTag3.setVisibility(View.GONE);
            }

            // Replaced on every bind, so a recycled row opens the detail screen for the user
            // captured in this call, not an earlier one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactDetailActivity.goToContactDetailActivity(v.getContext(), user);
                }
            });
        } else {
            // Complete-info mode; loginUserInfo is non-null here because the condition above sent
            // null to the other branch.
            completeInfoCardLayout.setVisibility(View.VISIBLE);
            completeInfoCardButton.setVisibility(View.VISIBLE);
            recommendCardLayout.setVisibility(View.GONE);
            recommendCardImg.setVisibility(View.GONE);

            // Same cancel, load and tag handling as the recommendation branch, applied to the
            // logged-in user's avatar.
            String userPicUrl = loginUserInfo.getAvatar(true);
            if(headerUserpicImg.getTag() != null && !headerUserpicImg.getTag().equals(userPicUrl)){
                ImageLoader.getInstance().cancelDisplayTask(headerUserpicImg);
            }
            if(userPicUrl != null && userPicUrl.length() != 0){
                if(headerUserpicImg.getTag() == null || !userPicUrl.equals(headerUserpicImg.getTag())){
                    ImageLoader.getInstance().displayImage(userPicUrl, headerUserpicImg, Consts.USEROPTION);
                    headerUserpicImg.setTag(userPicUrl);
                }
            }else{
                headerUserpicImg.setImageResource(R.drawable.img_bigdefaulthead_nor);
                headerUserpicImg.setTag(null);
            }

            completeInfoCardUsername.setText(loginUserInfo.getNickName());
            completeInfoCardButton.setVisibility(View.VISIBLE);
            completeInfoCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.getContext().startActivity(new Intent(view.getContext(), PersonalSetActivity.class));
                }
            });

            // A click anywhere on the row runs the button's listener through performClick, so the
            // row and the button both open PersonalSetActivity.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    completeInfoCardButton.performClick();
                }
            });
        }
    }
}
