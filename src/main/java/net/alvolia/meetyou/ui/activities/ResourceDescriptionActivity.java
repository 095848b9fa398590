/*
 * Lets the user edit descriptions for their resource labels, working directly on the label list
 * and resource map held by the running PersonalSetResourceActivity instance. Tapping a row opens
 * ResourceDetailsActivity with that label's resource serialized into the intent, and an OK result
 * replaces the map entry under the returned resource's resId. Tapping 完成 sends every map value to
 * the server. After that succeeds, it puts labelList into the logged-in user's resources and
 * pushes a user-info update. When both succeed this screen and the owner screen finish, and a
 * failed update puts the old resources back and shows a toast.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.network.UpdateMyUserInfo;
import net.alvolia.meetyou.ui.adapters.ResourceDescriptionAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;

public class ResourceDescriptionActivity extends SwipeBackActivity implements AdapterView.OnItemClickListener {
    private TiToolbar toolbar;
    private ListView listView;
    private Handler handler;

    private ResourceDescriptionAdapter resourceAdapter;

    /**
     * These initial objects are replaced in initFindView by references to the owner activity's
     * list and map, so changes here also change that activity's data.
     */
    private ArrayList<TiLabelInfo> labelList = new ArrayList<TiLabelInfo>();
    private HashMap<Integer,TiObjResource> map = new HashMap<Integer,TiObjResource>();
    private ArrayList<TiObjResource> resourceList = new ArrayList<>();
    TiLabelInfo selectedLabel = new TiLabelInfo();

    /**
     * Request code used when opening the details screen, checked in onActivityResult.
     */
    public static final int RESOURCE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_description);
        initFindView();
        loadData();
        initListener();
    }

    private void initFindView() {
        handler = new Handler();
        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        toolbar.setToolbarRightText("完成");
        listView = (ListView) findViewById(R.id.lv_resource_description);
        // Requires PersonalSetResourceActivity.instance to be set when this screen is created. Its
        // resList and map are taken by reference, not copied.
        labelList = PersonalSetResourceActivity.instance.resList;
        resourceAdapter = new ResourceDescriptionAdapter(ResourceDescriptionActivity.this, labelList);
        listView.setAdapter(resourceAdapter);
        map = PersonalSetResourceActivity.instance.map;
    }

    private void loadData() {

    }

    private void initListener() {
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //保存 点完成
                //将map传给server更新描述
                resourceList.clear();
                // Gathers every resource in the map, in HashMap iteration order, into the list
                // sent to the server. The clear above keeps repeated taps from sending duplicates.
                Iterator iter = map.entrySet().iterator();
                while(iter.hasNext()){
                    Map.Entry entry = (Map.Entry) iter.next();
                    resourceList.add((TiObjResource) entry.getValue());
                }
                // Callbacks may arrive off the main thread, so finishing activities and toasts are
                // posted to the handler.
                ServiceProcessor.resetResourceDetails(resourceList, new TiCallback<Boolean>() {
                    @Override
                    public void process(Boolean aBoolean) {
                        if (aBoolean) {
                            // Keeps the previous label list so the local user info can be restored
                            // if the profile update fails.
                            final ArrayList<TiLabelInfo> tempList = LoginInfo.getInstance().userInfo.resources;
                            LoginInfo.getInstance().userInfo.resources = labelList;
                            UpdateMyUserInfo.process(new TiCallback<Boolean>() {
                                @Override
                                public void process(Boolean aBoolean) {
                                    if(aBoolean){
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                                // Also closes the owner editing screen, if it still
                                                // exists, so the user goes back past both screens.
                                                if(PersonalSetResourceActivity.instance!=null) {
                                                    PersonalSetResourceActivity.instance.finish();
                                                }
                                            }
                                        });
                                    }else {
                                        LoginInfo.getInstance().userInfo.resources = tempList;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                HuiyouApplication.getInstance().shortToast("网络异常,请重试");
                                            }
                                        });
                                    }
                                }
                            });

                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    HuiyouApplication.getInstance().shortToast("网络异常,请重试");
                                }
                            });

                        }
                    }
                });
            }
        });

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent i = new Intent(ResourceDescriptionActivity.this, ResourceDetailsActivity.class);
        selectedLabel = resourceAdapter.getItem(position);
        // The resource is looked up by the tapped label's labelId and serialized into the intent,
        // together with the label name used as NAME.
        i.putExtra("RESOURCEDETAILS", TiObjectConverter.getBytes(map.get(resourceAdapter.getItem(position).labelId)));
        i.putExtra("NAME", resourceAdapter.getItem(position).labelName);
        startActivityForResult(i,RESOURCE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TiObjResource tiObjRe;
        // A cancelled or failed details screen leaves the map unchanged.
        if(resultCode == RESULT_OK)  {
            switch(requestCode) {
                case RESOURCE:
                    // The returned resource is stored under its resId, so the edit appears on the
                    // next tap of a row only when that resId equals the row's labelId.
                    tiObjRe = TiObjectConverter.getObject(TiObjResource.class,data.getByteArrayExtra("KEY_SET_CONTENT"));
                    map.put(tiObjRe.resId,tiObjRe);
                    break;
                default :
                    break;
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
