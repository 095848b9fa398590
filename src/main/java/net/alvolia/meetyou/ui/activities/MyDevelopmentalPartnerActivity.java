/*
 * Shows the user's subordinate partners in a list with an A–Z and # side bar for jumping. loadData
 * fetches the list through SocialWorker.getMySubordinates and then, on the UI thread, sorts it
 * with TiSortByNameMore, builds letterPositions from the sorted order and hands it to the adapter.
 * Touching a letter shows it in a hint view, scrolls to that letter's first row when it has one,
 * and restarts a 1.6-second timer that hides the hint. letterPositions is rebuilt on each
 * successful load, so the side bar always reflects the current list order.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.util.TiLetterListView;
import com.brilerix.im.util.TiSortByNameMore;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSubordinateInfo;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.adapters.MyDevelopmentalPartnerAdapter;

/**
 * @category <p>
 *           我的发展伙伴页面。 </p> 
 */
public class MyDevelopmentalPartnerActivity extends SwipeBackActivity
{
	/**列表框的适配器		*/
	private MyDevelopmentalPartnerAdapter adapter;
	/**一个监听A-Z，#字符的UI对象		*/
	private TiLetterListView letterListView;
	/**切换的拼音首字母的提示框	*/
	private TextView letterHintView;
	/**A-Z，#每个字母在列表中的索引	*/
	private HashMap<Character, Integer> letterPositions;
	/**用于在延时隐藏切换的拼音首字母的提示框	*/
	private Handler handler;
	/**一个Android的系统自带的列表控件	*/
	private ListView listView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_developmental_partner);
		letterPositions = new HashMap<>();
		
		initFindView();	
		initListener();
		loadData();
	}
	

	private void initFindView()
	{
		if (handler == null)
			handler = new Handler();
		
		listView = (ListView) findViewById(R.id.im_partner_list);
		adapter = new MyDevelopmentalPartnerAdapter(this);
		listView.setAdapter(adapter);
				
		letterListView = (TiLetterListView) findViewById(R.id.act_partner_letterlist_view);
		letterHintView = (TextView) findViewById(R.id.im_char_view_for_letter_list);
		letterListView.setOnTouchingLetterChangedListener(new TiLetterListView.OnTouchingLetterChangedListener()
		{			
			// A single runnable is kept so that each touch can cancel the pending hide before
			// posting a new one.
			private Runnable hideHintRunnable = new Runnable() {
					
					@Override
					public void run() {
						letterHintView.setVisibility(View.GONE);
					}
				};
			
			@Override
			public void onTouchingLetterChanged(char section)
			{
				letterHintView.setText(String.valueOf(section));
				letterHintView.setVisibility(View.VISIBLE);
				
				// Letters without any partner have no entry, so the list stays where it is while
				// the hint still shows.
				Integer position = letterPositions.get(section);		
				if (position!=null)
				{
					listView.setSelectionFromTop(position, 0);
				}	
				if (hideHintRunnable!=null)
				{
					handler.removeCallbacks(hideHintRunnable);
				}
				letterHintView.removeCallbacks(hideHintRunnable);
				// Because the earlier hide is removed first, the hint disappears 1600 ms after the
				// last letter change.
				handler.postDelayed(hideHintRunnable, 1600);
			}
		});
	}
		
	
	/**
	 * 用于得到以A-Z，#为开头的拼音分组的索引值Map
	 *
	 * @param myFriends
	 *            加载的列表
	 */
	private void buildLetterPositions(ArrayList<TiSubordinateInfo> myFriends)
	{
		// Cleared on every load so positions from an earlier list cannot survive.
		letterPositions.clear();
		char last = 0;
		for (int i = 0; i < myFriends.size(); i++)
		{			
			// Records the row wherever nameIndex differs from the previous row; with rows A, A, B,
			// D this gives A→0, B→2, D→3, and a letter that came back in a later run would
			// overwrite its earlier position.
			if (myFriends.get(i).userInfo.nameIndex != last)
			{
				last = myFriends.get(i).userInfo.nameIndex;		
				letterPositions.put(last, i);
			}						
		}		
		// Put after the loop, so '*' always jumps to the top row.
		letterPositions.put('*', 0);
	}
	
		
	private void initListener()
	{
		
		
	}
	
		
	private void loadData()
	{	
		SocialWorker.getMySubordinates(new TiCallback<ArrayList<TiSubordinateInfo>>()
		{

			@Override
			public void process(final ArrayList<TiSubordinateInfo> infos)
			{
				MyDevelopmentalPartnerActivity.this.runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						if (infos != null)
						{
							for (int i = 0; i < infos.size(); i++)
							{
								infos.get(i).userInfo.setNickName(infos.get(i).userInfo.nickName);
							}
							// Sorting has to come before buildLetterPositions, which records
							// positions from the list's final order.
							Collections.sort(infos, new TiSortByNameMore());
							buildLetterPositions(infos);
						
							adapter.setDataToAdapter(infos);
							adapter.notifyDataSetChanged();
						}
						else
						{
							// On a failed load only a toast is shown, and the list and letter
							// positions keep their previous contents.
							HuiyouApplication.getInstance().shortToast("加载数据失败");
						}
					}
				});
			}			
		});
	
	}

	
}
