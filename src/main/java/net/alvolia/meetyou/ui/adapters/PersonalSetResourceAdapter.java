/*
 * Shows each top-level resource label with its child labels as a tag group, loading the shared
 * resource data off the main thread. The constructor starts a worker that initialises
 * CommonResource, then posts back to fill labelList and the parallel resourceGroups list, one
 * entry per label, and redraws. While filling, unless suppressed, it reports to the callback each
 * child label whose labelId matches one in the logged-in user's resources.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiLabelInfo;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.controls.FlowTagLayout;
import net.alvolia.meetyou.utils.CommonResource;

public class PersonalSetResourceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<TiLabelInfo> labelList;
    private ArrayList<TiLabelInfo> userResources = new ArrayList<TiLabelInfo>();
    private ArrayList<ArrayList<TiLabelInfo>> resourceGroups;
    /**
     * Read when the posted fill runs, not at construction, so setStateToAdapter(true) takes effect
     * only if called before that point.
     */
    private Boolean suppressCallback = false; //suppressCallback为true时表示不回调
    private ResourceCallback resourceCallback;

    private Handler handler;

    public PersonalSetResourceAdapter(Context context, final ResourceCallback callback){
        resourceCallback = callback;
        inflater = LayoutInflater.from(context);
        labelList = new ArrayList<TiLabelInfo>();
        resourceGroups = new ArrayList<ArrayList<TiLabelInfo>>();
        handler = new Handler();
        // A snapshot of the user's resources at construction; later changes to that list don't
        // reach this copy.
        if (LoginInfo.getInstance().userInfo.resources != null) {
            userResources.addAll(LoginInfo.getInstance().userInfo.resources);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CommonResource.initialize();
                // Both lists are changed only inside this posted runnable, on the thread that
                // built the adapter, not on the worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (CommonResource.getResource() != null && CommonResource.getResource().size() > 0) {
                            for (TiLabelInfo tiLabelInfo: CommonResource.getResource()) {
                                labelList.add(tiLabelInfo);
                                ArrayList<TiLabelInfo> res = CommonResource.getResource(tiLabelInfo.labelId);
                                if (res != null) {
                                    if (!suppressCallback) {
                                        // The inner break stops at the first matching user
                                        // resource, so a child is reported at most once even if
                                        // the user list repeats its id.
                                        for (TiLabelInfo tiLabelInfo1 : res) {
                                            for (TiLabelInfo u : userResources) {
                                                if (tiLabelInfo1.labelId == u.labelId) {
                                                    callback.onSucceed(tiLabelInfo1);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // A label without child labels gets a null group, so each
                                // group's index matches its label's index.
                                resourceGroups.add(res);
                            }
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        });
        thread.start();

    }

    //这是个判断是不是应该回调的方法，如果true，那么就不回调
    public void setStateToAdapter(Boolean state) {
        suppressCallback = state;
    }

    @Override
    public int getCount() {
        return labelList != null? labelList.size(): 0;
    }

    @Override
    public TiLabelInfo getItem(int position) {
        return labelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.inflate_personal_set_resource_one, parent, false);
        }
        TextView tv_personalset_resource_one = (TextView) convertView.findViewById(R.id.tv_personalset_resource_one);
        tv_personalset_resource_one.setText(labelList.get(position).labelName);
        FlowTagLayout layout = (FlowTagLayout) convertView.findViewById(R.id.flowtaglayout);
        // Each call makes a new TagAdapter for the row in checked mode 2 and fills it with that
        // row's group; a null group leaves it empty.
        TagAdapter<TiLabelInfo> adapter = new TagAdapter<TiLabelInfo>(parent.getContext(), resourceCallback);
        layout.setTagCheckedMode(2);
        layout.setAdapter(adapter);
        if (position < resourceGroups.size() && resourceGroups.get(position) != null) {
            adapter.onlyAddAll(resourceGroups.get(position));
        }
        return convertView;
    }

    /**
     * Receives child labels: from the constructor for matches with the user's resources, and it is
     * also handed to every row's TagAdapter.
     */
    public interface  ResourceCallback {
        /**
         * @param labelInfo 选中的子项
         */
        void onSucceed(TiLabelInfo labelInfo);
    }
}
