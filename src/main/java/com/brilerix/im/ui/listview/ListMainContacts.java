/*
 * Shows the phone's contacts as a scrolling list with letter section titles and avatars, and lets
 * callers jump to a letter. loadContacts reads and sorts the contacts, then on the given Handler
 * stores them, builds the letter-to-position map and redraws. The adapter reads the static
 * contacts list directly, so showArrayList and resetArrayList change what is shown by swapping
 * that list; being static, both lists are shared by every instance of the view.
 */
package com.brilerix.im.ui.listview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.ui.item.Item_Contacts;
import com.brilerix.im.util.TiContactsAccess;
import com.brilerix.im.util.TiSortByName;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class ListMainContacts extends ListView {
	ContactsAdapter adapter = null;
	private TiCallback<Boolean> callback;
	private static ArrayList<TiUserInfo> contacts;
	private static ArrayList<TiUserInfo> allContacts;
	private HashMap<Character, Integer> letterPositions = null;
	private int[] colors = new int[]{0xFF00FF00, 0xFF0000FF, 0xFFFF0000, 0xFF00FFFF, 0xFF888888, 0xFFFF00FF};
	
	public ListMainContacts(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDividerHeight(0);
        setScrollingCacheEnabled(true);
		adapter = new ContactsAdapter(getContext());
		setAdapter(adapter);
	}
	
	/**
	 * Contacts are read and sorted on the calling thread at once; only storing them, rebuilding
	 * the letter map, the callback and the redraw wait delaingtime on the handler's thread. Both
	 * static lists end up pointing at the same list object.
	 */
	public void loadContacts(Handler handler, long delaingtime) {
		final ArrayList<TiUserInfo> list = getPhoneContacts();
		handler.postDelayed(new Runnable() {
			public void run() {
				contacts = list;
				allContacts = list;
				buildLetterIndex();
				if (callback != null) {
					callback.process(true);
				}
				notifyDataSetChanged();
			}
		}, delaingtime);
	}
	
	/**
	 * contacts must already be set, since buildLetterIndex walks it.
	 */
	public void init() {
		buildLetterIndex();
	}

	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}


	/**
	 * Does nothing if the map was never built or has no entry for the letter; otherwise that row
	 * is scrolled to the top.
	 */
	public void moveTo(char indexstr) {
		if(letterPositions != null){
			Integer position = letterPositions.get(indexstr);
			if (position != null) {
				setSelectionFromTop(position, 0);
			}
		}
	}


	private ArrayList<TiUserInfo> getPhoneContacts() {
		ArrayList<TiUserInfo> contact = TiContactsAccess.getPhoneContacts(getContext());
		
		if (contact.size() > 1) {
			Collections.sort(contact, new TiSortByName());
		}
		return contact;
	}
	
	// Maps each index letter to the position of its first contact
	private void buildLetterIndex() {
		// Only the first row of each run of equal nameIndex values is recorded, and a letter seen
		// again later overwrites its earlier position; nameIndex values A, A, B, C give A to 0, B
		// to 2, C to 3.
		letterPositions = new HashMap<Character, Integer>();
		char lastindex = 0;
		for(int i = 0; i < contacts.size(); i++)	{
			if (contacts.get(i).nameIndex != lastindex) {	
				lastindex = contacts.get(i).nameIndex;
				letterPositions.put(lastindex, i);
			}
		}
		// Two fixed keys always map to row 0, so moveTo with either scrolls to the top.
		letterPositions.put((char) 42, 0);
		letterPositions.put((char) 8593, 0);
	}

	public ArrayList<TiUserInfo> getList() {
		return contacts;
	}
	
	public void setCallback(TiCallback<Boolean> callback) {
		this.callback = callback;
	}
	
	public TiUserInfo getContact(int position) {
		return contacts.get(position);
	}
	
	private class ContactsAdapter extends BaseAdapter {
		private final Context context;
		public ContactsAdapter(Context context) {
			this.context = context;
		}
	
		@Override
		public int getCount() {
			return contacts == null ? 0 : contacts.size();
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = new Item_Contacts(getContext(), null);
			}
			Item_Contacts item = (Item_Contacts)view;
			item.position = position;
			item.data = contacts.get(position);


			String name = item.data.getNickName();
			if (contacts.get(position).getUserId()>0){
				item.tv_huiyou_user.setVisibility(View.VISIBLE);
			}else {
				item.tv_huiyou_user.setVisibility(View.GONE);
			}
				item.name.setText(TiEmojiHelper.findEmoji(name, context, 22));
				item.status.setText(contacts.get(position).getMobileString());
				item.status.setVisibility(View.VISIBLE);

			// A recycled row may still be loading an earlier contact's avatar; the tag holds the
			// URL last requested, so a different URL cancels that load.
			if (item.image.getTag() != null
					&& !item.image.getTag().equals(contacts.get(position).getAvatar(false))) {
				ImageLoader.getInstance().cancelDisplayTask(item.image);
			}
			String icoui = contacts.get(position).getAvatar(false);
			if (icoui != null && icoui.length() > 0) {
				// A matching tag means this URL was already requested for this view, so no second
				// load starts.
				if (item.image.getTag() == null
						|| (!icoui.equals(item.image.getTag()))) {
					ImageLoader.getInstance().displayImage(
							contacts.get(position).getAvatar(false),
							item.image, Consts.USEROPTION);
					item.image.setTag(icoui);
				}
			} else {
				item.image.setImageResource(R.drawable.img_defaulthead_nor);
				item.image.setTag(null);
			}

			
			char c = contacts.get(position).nameIndex;
			// A title shows only where nameIndex differs from the row above, and (char) 127 is
			// titled "#"; with A, A, B, row 1 hides its title and row 2 shows B. Row 0 always
			// shows its own index character.
			if (position > 0) {
				char last = contacts.get(position - 1).nameIndex;
				if (c == last) {
					item.hideTitle();
				} else if (c != (char) 127) {
					item.setTitle(String.valueOf(c));
				} else {
					item.setTitle("#");
				}
			} else {
				if (contacts.size() > 0)
					item.setTitle(String.valueOf(c));
			}
			return view;
		}
	}
	/**
	 * Caller must call notifyDataSetChanged for rows to update.
	 */
	public void showArrayList(ArrayList<TiUserInfo> list){
		this.contacts = list;
	}
	public void resetArrayList(){
		this.contacts = allContacts;
	}
	public ArrayList<TiUserInfo> getResetList(){
		return allContacts;
	}
}
