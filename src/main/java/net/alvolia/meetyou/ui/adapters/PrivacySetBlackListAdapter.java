/*
 * Drives the ListView of blacklisted users in privacy settings, with one nickname per row under an
 * alphabetical section header. Tapping a name opens ContactDetailActivity with the user serialized
 * by TiObjectConverter and an isBlackList flag. A long press opens a confirm dialog, and its
 * confirm button calls the dialog's deletedContact; that call's callback shows a toast and removes
 * the row. setArrayList stores the list without notifying, so the caller has to refresh the list
 * itself.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;

public class PrivacySetBlackListAdapter extends BaseAdapter {
	/**
	 * Each long press replaces this field, and the dialog's inner listeners read the field rather
	 * than a local, so they act on the most recently created dialog.
	 */
	private TiDialogGlobal dialog;
	private LayoutInflater inflater;
	/**
	 * Section headers compare each entry with the one before it, so entries sharing a nameIndex
	 * must be adjacent or the same header appears more than once.
	 */
	private ArrayList<TiUserInfo> userList;
	private Context context;
	
	public PrivacySetBlackListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	public void setArrayList(ArrayList<TiUserInfo> userArrayList) {
		this.userList = userArrayList;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return userList != null ? userList.size() : 0;
	}

	@Override
	public TiUserInfo getItem(int position) {
		return userList.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so no visibility or
		// text from an earlier row carries over.
		convertView = inflater.inflate(R.layout.inflate_privacyset_blacklist, null);
		TextView tv_privacyset_blacklist_head = (TextView) convertView.findViewById(R.id.tv_privacyset_blacklist_head);
		TextView tv_privacyset_blacklist_name = (TextView) convertView.findViewById(R.id.tv_privacyset_blacklist_name);
		RelativeLayout rl_blacklist_v2 = (RelativeLayout) convertView.findViewById(R.id.rl_blacklist_v2);
		
		tv_privacyset_blacklist_name.setText(getItem(position).getNickName());
		tv_privacyset_blacklist_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ContactDetailActivity.class);
				// ContactDetailActivity receives the user as bytes under "USERINFO" and the flag
				// under "isBlackList".
				i.putExtra("USERINFO", TiObjectConverter.getBytes(userList.get(position)));
				i.putExtra("isBlackList", true);
				context.startActivity(i);
			}
		});
		tv_privacyset_blacklist_name.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				dialog = new TiDialogGlobal(context, TiDialogGlobal.NOR);
				dialog.setTiDialogTitle("删除联系人");
				dialog.setContentMessage("确定删除联系人?");
				dialog.setRightTextAndClickListener("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.startRingAnim();
						dialog.deletedContact(getItem(position), new TiDialogGlobal.TiDialogCallback() {
							@Override
							public void callback() {
								HuiyouApplication.getInstance().shortToast("删除成功");
								dialog.dismiss();
								// Removes by the position captured when this row was bound;
								// notifyDataSetChanged then rebinds every row with its new
								// position.
								userList.remove(position);
								notifyDataSetChanged();
							}
						});
					}
				});
				dialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				// Reports the long press as consumed.
				return true;
			}
		});
		
		// 显示索引
		char firstIndex = userList.get(position).nameIndex;
		// A header shows on the first row and on every row whose index differs from the row above,
		// and other rows show rl_blacklist_v2 instead. Example: indices A, A, B give header "A",
		// no header, then header "B".
		if (position > 0)
		{
			char unFirstIndex = userList.get(position - 1).nameIndex;
			if (firstIndex == unFirstIndex)
			{
				rl_blacklist_v2.setVisibility(View.VISIBLE);
				tv_privacyset_blacklist_head.setVisibility(View.GONE);
			}
			else 
			{
				rl_blacklist_v2.setVisibility(View.GONE);
				tv_privacyset_blacklist_head.setVisibility(View.VISIBLE);
				if (firstIndex != '\u007f')
				{
					tv_privacyset_blacklist_head.setText(String.valueOf(firstIndex));
				}
				else 
				{
					tv_privacyset_blacklist_head.setText("#");
				}
			}
		}
		else 
		{
			// The first row has no previous entry to compare with, so it always shows a header.
			rl_blacklist_v2.setVisibility(View.GONE);
			tv_privacyset_blacklist_head.setVisibility(View.VISIBLE);
			if (firstIndex != '\u007f')
			{
				tv_privacyset_blacklist_head.setText(String.valueOf(firstIndex));
			}
			else 
			{
				tv_privacyset_blacklist_head.setText("#");
			}
		}
		
		return convertView;
	}
}
