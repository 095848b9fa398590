/*
 * Prepares a load-more footer row: it hides the pull-up icon and the loading icon, clears the
 * status text and builds a rotation animation that is neither started nor attached to a view here.
 */
package net.alvolia.meetyou.ui.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;

public class SocialLoadingHolder extends RecyclerView.ViewHolder {
    public RelativeLayout relaLayout;
    private Context context;
    public RotateAnimation loadAnimation;
    public ImageView loading_img;
    public TextView loading_tv;

    public SocialLoadingHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        relaLayout = (RelativeLayout) itemView.findViewById(R.id.loadmore_view);
        itemView.findViewById(R.id.pullup_icon).setVisibility(View.GONE);
        loading_img = (ImageView) itemView.findViewById(R.id.loading_icon);
        loading_img.setVisibility(View.GONE);
        loading_tv = (TextView) itemView.findViewById(R.id.loadstate_tv);
        loading_tv.setText("");

        // The cast needs R.anim.rotating to define a rotate animation at its root; any other root
        // throws ClassCastException here.
        loadAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        // A linear interpolator keeps the spin at a constant speed instead of easing in and out.
        loadAnimation.setInterpolator(lir);// 设置插入器
    }
}
