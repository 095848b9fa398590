/*
 * Shows a full-width sheet pinned to the bottom of the screen, with tiles for posting, searching
 * and starting a phone meeting; each tile starts an activity and dismisses the sheet, while the
 * bottom bar only dismisses it. The anonymous post, event post and phone meeting tiles first go
 * through checkIsValidated, which returns true for a validated user and otherwise shows a prompt
 * to join a community and returns false. That prompt is kept in a static field shared by every
 * caller, so a new one is built only when none is showing.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.util.TiContactsAccess;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.activities.MyGuildDetailsSearchingActivity;
import net.alvolia.meetyou.ui.activities.NewFriendActivity;
import net.alvolia.meetyou.ui.activities.SelectUserForResultActivity;
import net.alvolia.meetyou.ui.activities.SocialPostContentActivity;
import net.alvolia.meetyou.ui.activities.SocialPostEventActivity;

public class MainFrameDialog extends AlertDialog {

    //取消
    private RelativeLayout bottomLayout;
    //匿名分享
    private LinearLayout anonymousLayout;
    //个人圈分享
    private LinearLayout socialLayout;
    //个人圈活动
    private LinearLayout eventLayout;
    //搜索找智会
    private LinearLayout guildsLayout;
    //搜索找师友
    private LinearLayout friendsLayout;
    //电话会议
    private LinearLayout meetingLayout;

    private Context context;

    /**
     * Shared by every call of checkIsValidated; rebuilt only when it is absent or no longer
     * showing.
     */
    public static TiDialogGlobal addFriendDialog;

    public MainFrameDialog(Context context) {
        super(context, R.style.TiDialogGlobal);
        this.context = context;
        // init runs in the constructor because requestFeature must be called before any content is
        // added to the window.
        init();
    }

    private void init() {
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_popupwindow_add);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.windowAnimations = R.style.popwindow_anima;
        // Full width and content height, pinned to the bottom edge; the padding on the decor view
        // was cleared above so the layout reaches the screen edges.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.6F;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set again here and the views are looked up in it afterwards, so the
        // listeners attach to the views that are actually shown.
        setContentView(R.layout.dialog_popupwindow_add);
        initFindView();
    }

    private void initFindView() {
        anonymousLayout = (LinearLayout) findViewById(R.id.publish_anonymous_layout);
        socialLayout = (LinearLayout) findViewById(R.id.publish_social_layout);
        eventLayout = (LinearLayout) findViewById(R.id.publish_event_layout);
        guildsLayout = (LinearLayout) findViewById(R.id.search_guilds_layout);
        friendsLayout = (LinearLayout) findViewById(R.id.search_friends_layout);
        meetingLayout = (LinearLayout) findViewById(R.id.phone_meeting_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.popup_add_bottom_layout);
        anonymousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish_anonymous_socialcontent();
            }
        });

        socialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish_socialcontent();
            }
        });

        eventLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish_socialevent();
            }
        });

        friendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_friends();
            }
        });

        guildsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_guilds();
            }
        });

        meetingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone_meeting();
            }
        });

        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    //进入加入智会页面
    public void search_guilds() {
        Intent i = new Intent(context, MyGuildDetailsSearchingActivity.class);
        context.startActivity(i);
        closeDialog();
    }

    //进入加入师友页面
    public void search_friends() {

        Intent i = new Intent(context, NewFriendActivity.class);
        context.startActivity(i);
        closeDialog();
    }

    //跳转至匿名发表说说页面
    public void publish_anonymous_socialcontent() {
        // The sheet is closed before the check, so when the user is not validated only the join
        // prompt stays on screen.
        closeDialog();
        if (checkIsValidated(context)) {
            Intent i = new Intent(context, SocialPostContentActivity.class);
            i.putExtra("ISANONYMOUS", true);
            context.startActivity(i);
        }
    }

    //跳转至发表说说页面
    public void publish_socialcontent() {
        // This path does no validation check and opens the post screen with ISANONYMOUS set to
        // false.
        Intent i = new Intent(context, SocialPostContentActivity.class);
        i.putExtra("ISANONYMOUS", false);
        context.startActivity(i);
        closeDialog();
    }

    //跳转至个人圈发表活动页面
    public void publish_socialevent() {
        closeDialog();
        if (checkIsValidated(context)) {
            Intent i = new Intent(context, SocialPostEventActivity.class);
            context.startActivity(i);
        }

    }

    //跳转至创建电话会议页面
    public void phone_meeting() {
        closeDialog();
        if (checkIsValidated(context)) {
            // The selectable and disabled lists are static fields of the target activity and are
            // filled before it is started; the disabled list holds only the logged-in user's info.
            SelectUserForResultActivity.static_canSelectUserList = TiContactsAccess.getFriendAndContacts(context);
            SelectUserForResultActivity.static_disSelectUserList = new ArrayList<>();
            SelectUserForResultActivity.static_disSelectUserList.add(LoginInfo.getInstance().userInfo);
            Intent i = SelectUserForResultActivity.goToSelectUserForResultActivity(context, "选择参会人", 0L, "TYPE_CREATE_IVRCONVERSATION");

            context.startActivity(i);
        }
    }

    //关闭对话框
    protected void closeDialog() {
        this.dismiss();
    }

    public static boolean checkIsValidated(Context context) {
        // The result depends only on the logged-in user's isValidated flag, and nothing changes
        // when it is true.
        if (LoginInfo.getInstance().userInfo.isValidated) {
            return true;
        } else {
            // If the shared prompt is already showing it is not rebuilt, and show is called on the
            // existing one, so repeated taps do not stack prompts.
            if (addFriendDialog == null || !addFriendDialog.isShowing()) {
                addFriendDialog = new TiDialogGlobal(context, TiDialogGlobal.NOR);
                addFriendDialog.setTiDialogTitle("请先加入社群");
                addFriendDialog.setContentMessage("你还不能使用此功能。请先加入一个社群吧!");
                addFriendDialog.setRightTextAndClickListener("加入社群", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addFriendDialog.startRingAnim();
                        // The join action starts the community search screen from the clicked
                        // view's context and then dismisses the prompt.
                        Intent intent = new Intent(v.getContext(), MyGuildDetailsSearchingActivity.class);
                        v.getContext().startActivity(intent);
                        addFriendDialog.dismiss();
                    }
                });
                addFriendDialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addFriendDialog.dismiss();
                    }
                });
            }
            addFriendDialog.show();
            // False tells callers to skip their navigation, and the prompt is left on screen for
            // the user to act on.
            return false;
        }
    }
}
