/*
 * Hosts the social tab. A ViewPager holds a single SocialContentListFragment, set up with
 * recommendations and content type 9, and a toolbar notice dot follows the
 * REMINDER_MAIN_SOCIAL_NOTIFY mark and MAIN_REMINDER_UPDATE broadcasts. A post button opens the
 * post screen. Double-click and scroll requests from outside are forwarded to the list page, and
 * the reminder listener stays registered from onCreate until onDestroy.
 */
package net.alvolia.meetyou.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.activities.SocialNotifyActivity;
import net.alvolia.meetyou.ui.activities.SocialPostContentActivity;
import net.alvolia.meetyou.ui.adapters.SocialMainFragmentAdapter;
import net.alvolia.meetyou.ui.controls.TiSocial_InputBar;
import net.alvolia.meetyou.ui.dialogs.CheckNetDialog;

public class SocialMainFragment extends Fragment {
    private SocialMainFragmentAdapter pagerAdapter;
    private SocialContentListFragment contentFragment;
    private ViewPager viewPager;
    /**
     * Built by initFragments and shared with the pager adapter; setRecyclerVewScrollBy indexes it
     * by the current pager item.
     */
    private Fragment[] fragments;
    private ImageView noticeImage;
    private ImageView postImage;
    private View noticeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.MAIN_REMINDER_UPDATE, eventListener);
    }

    private TiBroadcastListener eventListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // Only event 1 is handled, and it shows the dot; other events, such as the 2 sent by
            // the notice click, leave the dot unchanged here.
            switch (msg.getEvent()) {
                //显示未读提醒
                case 1:
                    noticeView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_socialmain, container, false);
        // The fragments must exist before the pager adapter below is given the array.
        initFragments();
        noticeImage = (ImageView) rootView.findViewById(R.id.socialmainfragment_toolbar_notice_img);
        noticeView = rootView.findViewById(R.id.socialmainfragment_toolbar_notice);
        // The dot starts out matching the stored mark, so a reminder that arrived while this view
        // did not exist still shows.
        if (LoginInfo.getInstance().checkMark(LoginInfo.REMINDER_MAIN_SOCIAL_NOTIFY))
            noticeView.setVisibility(View.VISIBLE);
        else
            noticeView.setVisibility(View.GONE);
        noticeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mark is cleared and event 2 is broadcast, both locally and remotely, only if
                // it was set. The dot is hidden and the notifications screen opened on every
                // click.
                if (LoginInfo.getInstance().checkMark(LoginInfo.REMINDER_MAIN_SOCIAL_NOTIFY)){
                    LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_SOCIAL_NOTIFY,false);
                    TiMessage msg = new TiMessage((byte) 1);
                    msg.setEvent(2);
                    TiBroadcast.sendLocalBroadcast(TiBroadcastType.MAIN_REMINDER_UPDATE,msg);
                    TiBroadcast.sendRemoteBroadcast(TiBroadcastType.MAIN_REMINDER_UPDATE,msg);
                }
                noticeView.setVisibility(View.GONE);
                Intent i = new Intent(v.getContext(),SocialNotifyActivity.class);
                v.getContext().startActivity(i);
            }
        });
        viewPager = (ViewPager) rootView.findViewById(R.id.socialmainfragment_viewpager);
        pagerAdapter = new SocialMainFragmentAdapter(getFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // With a single page the limit has no visible effect; it would keep one page on each side
        // alive if pages were added.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any page movement hides the input bar and clears the static isHide flag on
                // CheckNetDialog.
                TiSocial_InputBar.sendHideInput();
                CheckNetDialog.isHide = false;
            }

            @Override
            public void onPageSelected(int position) {
                TiSocial_InputBar.sendHideInput();

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        postImage = (ImageView) rootView.findViewById(R.id.socialmainfragment_post_socialcontent_iv);
        postImage.setOnClickListener(postClickListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.MAIN_REMINDER_UPDATE,eventListener);
    }

    // 初始化碎片
    private void initFragments() {
        // The list fragment is configured before the pager attaches it, so its content type and
        // recommendation callback are ready when its onCreateView reads them.
        fragments = new Fragment[1];
        contentFragment = new SocialContentListFragment();
        contentFragment.setNeedRecommendUserInfo();
        contentFragment.setSocialContentType(9);
        fragments[0] = contentFragment;

    }

    public void setviewPagerCurrentItem(int index) {
        viewPager.setCurrentItem(index, false);
    }

    //发布朋友圈
    private View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(getContext(), SocialPostContentActivity.class));
        }
    };

    /**
     * Turns a tab position into the Index value sent in a MAIN_DOUBLE_CLICK broadcast: 0 goes to
     * 2, 1 to 1, 2 to 3 and 3 to 4. Any other position, for example -1, is retried with the
     * pager's current item, and that retry ends in one step when the current item is 0 to 3.
     */
    public void sendDoubleClickTiBroadcast(int position) {
        switch (position) {
            case 0:
                position = 2;
                break;
            case 1:
                position = 1;
                break;
            case 2:
                position = 3;
                break;
            case 3:
                position = 4;
                break;
            default:
                sendDoubleClickTiBroadcast(viewPager.getCurrentItem());
                return;
        }
        TiMessage msg = new TiMessage((byte) 1);
        msg.addHeader(TiHeaderType.Index, position);
        TiBroadcast.sendLocalBroadcast(TiBroadcastType.MAIN_DOUBLE_CLICK, msg);
    }
    /**
     * Forwards the scroll only when the current page is a content list.
     */
    public void setRecyclerVewScrollBy(int y){
        if (fragments[viewPager.getCurrentItem()] instanceof SocialContentListFragment){
            ((SocialContentListFragment)fragments[viewPager.getCurrentItem()]).setRecyclerViewScrollBy(y);
        }
    }
}
