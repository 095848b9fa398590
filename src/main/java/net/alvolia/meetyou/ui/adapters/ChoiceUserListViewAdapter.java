/*
 * Lists contacts for a member picker, with a letter header above the first contact of each
 * nameIndex group and an icon showing whether each contact is already taken, chosen or free.
 * Selection state comes from the caller's selectList and from
 * SelectGroupMemberActivity.selectedMap, so setSelectList must be called before rows are drawn.
 * init builds the letter-to-position index from the current userList.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.ui.item.Item_Contacts;

import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.SelectGroupMemberActivity;
import net.alvolia.meetyou.utils.Consts;

public class ChoiceUserListViewAdapter extends BaseAdapter {
    private Context context = null;
    private ArrayList<TiUserInfo> userList = null;
    private ArrayList<TiUserInfo> notSelectList;
    private ArrayList<TiUserInfo> selectList;
    /**
     * Maps each index letter to the position of its first contact; null until init is called.
     */
    private HashMap<Character, Integer> letterIndexMap = null;

    public ChoiceUserListViewAdapter(Context context, ArrayList<TiUserInfo> _list) {
        this.context = context;
        this.userList = _list;
    }

    public void setSelectList(ArrayList<TiUserInfo> list,ArrayList<TiUserInfo> _notList) {
        this.selectList = list;
        this.notSelectList = _notList;
    }

    public void init() {
        // Call this after the list is set or reordered; the index is not rebuilt automatically.
        buildLetterIndex();
    }

    // 构建字母索引
    private void buildLetterIndex() {
        letterIndexMap = new HashMap<Character, Integer>();
        char tempc = 0;
        for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i).nameIndex != tempc) {
                tempc = userList.get(i).nameIndex;
                if (tempc != '\u007f') {
                    letterIndexMap.put(tempc, i);
                } else {
                    letterIndexMap.put('#', i);
                }
            }
        }
        letterIndexMap.put('*', 0);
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
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new Item_Contacts(context);
        }

        Item_Contacts item_contacts = (Item_Contacts) convertView;
        item_contacts.setData(userList.get(position));
        // Rows with gender 3 are disabled, and further down their selection icon is hidden.
        item_contacts.setEnabled(userList.get(position).gender != 3);

        item_contacts.name.setText(userList.get(position).nickName);

        String headerUrl = userList.get(position).getAvatar(true);

        if (headerUrl != null && headerUrl.length() > 0) {
            if (item_contacts.image.getTag() == null || item_contacts.image.getTag().toString().equals(headerUrl) == false) {
                ImageLoader.getInstance().cancelDisplayTask(item_contacts.image);
                ImageLoader.getInstance().displayImage(headerUrl, item_contacts.image, Consts.USEROPTION);
                item_contacts.image.setTag(headerUrl);
            }
        } else {
            ImageLoader.getInstance().cancelDisplayTask(item_contacts.image);
            item_contacts.image.setImageResource(R.drawable.img_defaulthead_nor);
            item_contacts.image.setTag(null);
        }

        char c1 = userList.get(position).nameIndex;

        // A header shows only on the first row or when the letter differs from the previous row,
        // so each letter gets one header only if the list is grouped by nameIndex.
        if (position > 0) {
            char c2 = userList.get(position - 1).nameIndex;
            if (c1 == c2) {
                item_contacts.hideTitle();
            } else {
                if (c1 != '\u007f') {
                    item_contacts.setTitle(String.valueOf(c1));
                } else {
                    item_contacts.setTitle("#");
                }
            }
        } else {
            if (c1 != '\u007f') {
                item_contacts.setTitle(String.valueOf(c1));
            } else {
                item_contacts.setTitle("#");
            }
        }

        if (userList.get(position).gender == 3) {
            item_contacts.icon.setVisibility(View.GONE);
        } else {
            item_contacts.icon.setVisibility(View.VISIBLE);
        }

        // The order of checks matters: an id already in selectedMap shows the disabled icon even
        // if the contact is also in selectList.
        if (SelectGroupMemberActivity.selectedMap.containsKey(userList.get(position).getUserId())) {
            item_contacts.icon.setImageResource(R.drawable.fenxiang_ic_disabled);
        } else if (selectList.contains(userList.get(position))) {
            item_contacts.icon.setImageResource(R.drawable.fenxiang_ic_select);
        } else {
            item_contacts.icon.setImageResource(R.drawable.fenxiang_ic_unselect);
        }

        return convertView;
    }

}
