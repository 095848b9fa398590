/*
 * Lists group members as contact rows showing nickname and avatar. It can also build an index from
 * each member's nameIndex letter to the position of the first member with that letter. The index
 * exists only after init is called, and each call rebuilds it from scratch.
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
import net.alvolia.meetyou.utils.Consts;

public class GroupMembersAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<TiUserInfo> userList;
	/**
	 * Stays null until init runs.
	 */
	private	HashMap<Character,Integer> indexMap = null;
	
	public GroupMembersAdapter(Context context, ArrayList<TiUserInfo> tiUserInfos)
	{
		this.context = context;
		userList = tiUserInfos;
	}
	
	public void init()
	{
		this.buildIndex();
	}

	//创建索引  
    private void buildIndex()
    {
    	// Assumes userList is sorted so that equal nameIndex values sit next to each other. Each
    	// change of letter records the position where it starts; for example, A, A, B gives A→0
    	// and B→2. The value 127 is filed under '#'. '*' always maps to 0.
    	indexMap = new HashMap<Character, Integer>();
        Character user;
        char preUser = '\0';
        for (int i = 0; i < userList.size(); i++)
        {
            user = userList.get(i).nameIndex;
            // Comparing a Character with a char unboxes it, so this is a comparison by value.
            if (user != preUser) 
            {  
            	preUser = user;
            	if (preUser == 127)
            	{
            		indexMap.put('#', i);
            	}
            	else
            	{
            		indexMap.put(preUser, i);
            	}
            }  
        }
        indexMap.put('*', 0);
    }

	@Override
	public int getCount()
	{
		return userList != null ? userList.size():0;
	}

	@Override
	public TiUserInfo getItem(int arg0) 
	{
		return null;
	}

	@Override
	public long getItemId(int arg0) 
	{
		return userList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if (convertView == null)
		{
			convertView = new Item_Contacts(context);
		}
		 Item_Contacts item = (Item_Contacts) convertView;
		 
		 item.name.setText(userList.get(position).nickName);
		 String headerUrl = userList.get(position).getAvatar(true);

		//头像
		if (headerUrl != null)
		{
			// The tag holds the URL last requested, and a different URL cancels the pending load
			// first. Only a null URL falls back to the default head.
			if ((item.image.getTag() == null) || (!headerUrl.equals(item.image.getTag())))
			{
				ImageLoader.getInstance().cancelDisplayTask(item.image);
				ImageLoader.getInstance().displayImage(headerUrl, item.image, Consts.USEROPTION);
				item.image.setTag(headerUrl);
			}
		}
		else
		{
			// Cancelling before setting the default image keeps a late download from replacing it.
			ImageLoader.getInstance().cancelDisplayTask(item.image);
			item.image.setImageResource(R.drawable.img_defaulthead_nor);
			item.image.setTag(null);
		}

		return convertView;
	}
}
