/*
 * Serves as a common activity base whose public handlers each take the clicked View, start a
 * target activity and then close a shared popup. initPop builds the popup lazily and dims the
 * window. closePopWindow dismisses the popup, drops the reference and undims the window, so the
 * next initPop inflates a fresh one. The lifecycle overrides only delegate to the superclass.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.util.TiContactsAccess;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.utils.Consts;

public class BaseActivity extends AppCompatActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private ArrayList<String> _imagePaths;
	/**
	 * Null until initPop runs, and null again after closePopWindow dismisses a showing popup.
	 */
	public PopupWindow _pop;
	private View _popView;

	/**
	 * Starts from the clicked view's context rather than this activity, then closes the popup.
	 */
	public void search_guilds(View v) {
		Intent intent = new Intent(v.getContext(), MyGuildDetailsSearchingActivity.class);
		v.getContext().startActivity(intent);
		closePopWindow();
	}

	public void search_friends(View v) {
		Intent intent = new Intent(v.getContext(), NewFriendActivity.class);
		v.getContext().startActivity(intent);
		closePopWindow();
	}
	public void search_resource(View v) {
		Intent intent = new Intent(v.getContext(), PersonalSetResourceActivity.class);
		intent.putExtra("RIGHT","查找");
		v.getContext().startActivity(intent);
		closePopWindow();
	}
	public void publish_anonymous_socialcontent(View v) {
		Intent intent = new Intent(this, SocialPostContentActivity.class);
		intent.putExtra("ISANONYMOUS", true);
		startActivity(intent);
		closePopWindow();
	}
	public void publish_socialcontent(View v) {
		Intent intent = new Intent(this, SocialPostContentActivity.class);
		intent.putExtra("ISANONYMOUS", false);
		startActivity(intent);
		closePopWindow();
	}

	public void publish_socialevent(View v) {
		Intent intent = new Intent(this, SocialPostEventActivity.class);
		startActivity(intent);
		closePopWindow();
	}

	public void phone_meeting(View v) {

		//将所有可选参会人放到列表中
		SelectUserForResultActivity.static_canSelectUserList = TiContactsAccess.getFriendAndContacts(this);

		// The current user goes into the disabled list. Both static lists are filled before the
		// intent is started.
		SelectUserForResultActivity.static_disSelectUserList = new ArrayList<>();
		SelectUserForResultActivity.static_disSelectUserList.add(LoginInfo.getInstance().userInfo);

		Intent intent = SelectUserForResultActivity.goToSelectUserForResultActivity(this, "选择参会人", 0,
				"TYPE_CREATE_IVRCONVERSATION");


		startActivity(intent);
		closePopWindow();
	}

	public void pop_cancel_layout(View v) {
		closePopWindow();
	}

	public void initPop() {
		// Builds the popup only when none exists. It does not show it, so callers display _pop
		// themselves.
		if (_pop == null) {
			_popView = getLayoutInflater().inflate(R.layout.dialog_popupwindow_add, null);
			_pop = new PopupWindow(_popView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			Consts.setWindowsAlpha(this, true);
			_pop.setOutsideTouchable(true);
			_pop.setAnimationStyle(R.style.popwindow_anima);
		}
	}

	protected void closePopWindow() {
		// Does nothing unless the popup is showing, so the window alpha is restored only when a
		// shown popup is dismissed.
		if (_pop != null && _pop.isShowing()){
			_pop.dismiss();
			_pop = null;
			Consts.setWindowsAlpha(this, false);
		}
	}


}
