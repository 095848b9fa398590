/*
 * Drills down through a region tree and returns the chosen path as a string under KEY_SET_CONTENT.
 * regionPath holds the levels picked so far, starting at "全国". Each level's choices come from
 * CommonLocation.getLocation(regionPath), with "不限" inserted at index 0. A tap appends the item to
 * the path and either shows the next level or, when getLocation returns null, builds the result
 * and finishes. The toolbar's left control steps back one level, or closes without a result at the
 * root.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.adapters.PersonalsetDetailsdownAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.CommonLocation;

public class ResourceDetailsRegionActivity extends SwipeBackActivity implements OnClickListener, OnItemClickListener {
    public static final String KEY_SET_CONTENT = "KEY_SET_CONTENT";
    private ListView listView;
    private PersonalsetDetailsdownAdapter adapter;
    private ArrayList<String> regionPath = new ArrayList<>();
    private TiToolbar toolbar;
    private Boolean unlimited = true;
    private String title,lastPicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_set_detailsdown);
        initFindView();
        initListener();
        loadData();
    }

    public void initFindView() {
        listView = (ListView) findViewById(R.id.lv_personset_detailsdown);
        adapter = new PersonalsetDetailsdownAdapter(this);
        listView.setAdapter(adapter);
        toolbar = (TiToolbar) this.findViewById(R.id.tiToolbar);
    }

    public void initListener() {
        toolbar.setToolbarLeftClickListener(this);
        listView.setOnItemClickListener(this);
    }

    public void loadData() {
        title = getIntent().getStringExtra("title");
        toolbar.setMidTitle(title);
        regionPath.add("全国");
        // The root choices are the children of "全国". The leading "不限" entry shifts every real
        // choice to position 1 and up.
        ArrayList<String> list = CommonLocation.getLocation(regionPath);
        list.add(0, "不限");
        adapter.setDatatoAdapter(list);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String finalStr;
        // The tapped item is appended before the lookup, so getLocation sees the path including
        // it; tapping P at the root gives ["全国", P].
        regionPath.add(adapter.getItem(position));

        ArrayList<String> list = CommonLocation.getLocation(regionPath);
        // A null list means the path has no deeper level, so the pick is final.
        if (list != null) {
            unlimited = false;
            lastPicked=adapter.getItem(position);
            list.add(0, "不限");
            adapter.setDatatoAdapter(list);
            adapter.notifyDataSetChanged();
        } else {
            // On a deeper level, tapping "不限" returns the full path of the levels picked before it.
            if (position == 0)
                finalStr = CommonLocation.getFullString(new ArrayList<>(regionPath.subList(0, regionPath.size() - 1)));
            else
                finalStr = CommonLocation.getFullString(regionPath);
            Intent intent = new Intent();
            // unlimited is true only while the root level is shown, and a final tap there returns
            // "不限" whatever was tapped.
            if (unlimited)
                intent.putExtra(KEY_SET_CONTENT, "不限");
            else
                intent.putExtra(KEY_SET_CONTENT, finalStr);
            setResult(RESULT_OK, intent);
            finish();

            Log.d("AAA", "************" + finalStr + "***********");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left_cancel:
                // Steps back only while more than the root entry remains. For example, ["全国", P]
                // pops to ["全国"], shows the root list again and restores unlimited. At ["全国"], the
                // screen closes with no result set.
                if (regionPath.size() - 1 > 0) {
                    regionPath.remove(regionPath.size() - 1);
                    unlimited = regionPath.size() == 1;
                    ArrayList<String> list = CommonLocation.getLocation(regionPath);
                    list.add(0, "不限");
                    adapter.setDatatoAdapter(list);
                    adapter.notifyDataSetChanged();
                } else
                    finish();
                break;

            default:
                break;
        }
    }
}
