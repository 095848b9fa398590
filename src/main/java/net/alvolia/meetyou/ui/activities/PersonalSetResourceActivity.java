/*
 * Lets the user pick resource labels from a list and then act on the selection in one of three
 * modes, chosen by the right-button text passed in the "RIGHT" extra. Each tap in the adapter
 * reaches resourceCallback, which toggles the label in resList and enables the toolbar button only
 * while resList is non-empty. "下一步" builds map from resList and opens ResourceDescriptionActivity,
 * "完成" saves resList as the logged-in user's resources, and "查找" opens a search screen.
 * resourceDetails is filled asynchronously and read when the button is pressed, and the static
 * instance is set in onCreate and cleared in onDestroy.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.network.UpdateMyUserInfo;
import net.alvolia.meetyou.ui.adapters.PersonalSetResourceAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;

/**
 * 设置资源
 * 
 */
public class PersonalSetResourceActivity extends SwipeBackActivity {
	
	private PersonalSetResourceAdapter adapter;
	
	// 传递过来右上角提示语言
	private String rightText;
	
	// 当前页面实例
	public static PersonalSetResourceActivity instance;
	
	// 列表显示第一级资源
	private  ListView listView;
	private TiToolbar toolbar;
	private  Handler handler;
	
	// 用户资源列表
	private HashMap<Integer, TiObjResource> resourceDetails = new HashMap<Integer, TiObjResource>();
	
	// 选中的资源Tag列表
	public  ArrayList<TiLabelInfo> resList;
	
	// 选中的资源列表
	public HashMap<Integer, TiObjResource> map = new HashMap<Integer, TiObjResource>();
	
	public ArrayList<TiLabelInfo> searchList= new ArrayList<TiLabelInfo>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		map.clear();
		
		setContentView(R.layout.activity_personal_set_resource);

		instance=this;
		
		resList = new  ArrayList<TiLabelInfo> ();
		
		// initFindView must run first: loadData reads rightText and adapter, and initListener uses
		// toolbar, all of which are assigned there.
		initFindView();
		
		loadData();
		
		initListener();

	}
	
	@Override
	protected void onDestroy() {
		
		instance=null;
		
		super.onDestroy();
	}

	private void initFindView() {
		
		handler = new Handler();
		
		// The caller must supply the "RIGHT" extra, because loadData and the click listener call
		// equals on rightText without a null check.
		rightText=getIntent().getStringExtra("RIGHT");
		
		listView = (ListView) findViewById(R.id.lv_personset_resource_one);
		
		adapter = new PersonalSetResourceAdapter(this, resourceCallback);
		
		listView.setAdapter(adapter);
		
		toolbar = (TiToolbar)findViewById(R.id.tiToolbar);
		
		toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
		
		toolbar.setToolbarRightText(rightText);
		
		// The button starts disabled and is enabled by resourceCallback once at least one label
		// has been selected.
		toolbar.setRightEnabled(false);
		
	}

	private void loadData() {
		
		// In "查找" mode the adapter gets a state flag of true before the fetch starts.
		if(rightText.equals("查找")){
			
			adapter.setStateToAdapter(true);
			
		}
		
		// The result may be delivered off the UI thread, so the assignment is posted with
		// runOnUiThread. Until then resourceDetails is the empty map from its declaration.
		ServiceProcessor.getResourceDetails(LoginInfo.getInstance().userInfo.getUserId(), new TiCallback() {
			
			@Override
			public void process(Object t) {
				
				setResourceDetails((HashMap<Integer, TiObjResource>) t);
				
			}

			public void setResourceDetails(final HashMap<Integer, TiObjResource> t) {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// If the service hands back null, the "下一步" branch of the click handler
						// falls into its null case and creates a bare TiObjResource for every
						// selected label.
						resourceDetails =t;
					}
				});

			}
		});

	}

	private void initListener() {
		
		toolbar.setToolbarRightClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if(rightText.equals("下一步")){
					
					// map is rebuilt on every press so that labels deselected since the last press
					// do not stay in it. Example: resList holds labels 3 and 7 and resourceDetails
					// has only 3, so map gets the fetched object under 3 and a new TiObjResource
					// with resId 7 under 7.
					map.clear();
					for (int i = 0; i < resList.size(); i++) {
						if (resourceDetails==null) {
							TiObjResource objResource=new TiObjResource();
							objResource.resId=resList.get(i).labelId;
							map.put(resList.get(i).labelId, objResource);
					}else {

						TiObjResource objResource= resourceDetails.get(resList.get(i).labelId);
						if (objResource!=null) { 
							map.put(resList.get(i).labelId, objResource);
						}else {
							TiObjResource objResource2=new TiObjResource();
							objResource2.resId=resList.get(i).labelId;
							map.put(resList.get(i).labelId, objResource2);
						}
					      }
					}
					
					Intent intent = new Intent(PersonalSetResourceActivity.this,ResourceDescriptionActivity.class);
					
					startActivity(intent);
					
				}else if(rightText.equals("完成")){
					
					// The previous resources list is kept so it can be restored if the update
					// fails.
					final ArrayList<TiLabelInfo> tempList=LoginInfo.getInstance().userInfo.resources;
					
					// The new selection is set on the shared user info before the update request
					// is sent, and it is rolled back to tempList on failure.
					LoginInfo.getInstance().userInfo.resources=resList;

					UpdateMyUserInfo.process(new TiCallback<Boolean>() {
						@Override
						public void process(Boolean t) {
							if (t) {
								// The callback may arrive off the UI thread, so finish is posted
								// through the handler created in initFindView.
								handler.post(new Runnable() {
									public void run() {
										
										finish();
										
									}
								});
							}else {
								LoginInfo.getInstance().userInfo.resources=tempList;
								handler.post(new Runnable() {
									public void run() {
										
										HuiyouApplication.getInstance().shortToast("网络异常,请重试");
										
									}
								});
							}
						}
					});
				}else if (rightText.equals("查找")) {
					
					Intent i  = new Intent(PersonalSetResourceActivity.this, MyGuildDetailsSearchResoultActivity.class);
					
					i.putExtra("title", "资源所有人");
					
					startActivity(i);
					
				}
				
			}
		});
	}

	PersonalSetResourceAdapter.ResourceCallback resourceCallback=new PersonalSetResourceAdapter.ResourceCallback() {
		
		@Override
		public void onSucceed(TiLabelInfo tag) {
			
			// Toggles the tag, so a second tap on the same tag removes it. Matching goes through
			// TiLabelInfo's equals.
			if(resList.contains(tag)){
				
				resList.remove(tag);
				
			}else{
				
				resList.add(tag);
				
			}

			if(resList.size()>0){
				
				toolbar.setRightEnabled(true);
				
			}else{
				toolbar.setRightEnabled(false);
			}
			
		}
	};

}
