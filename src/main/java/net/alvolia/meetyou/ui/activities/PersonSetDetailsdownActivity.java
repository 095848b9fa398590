/*
 * Walks down a location hierarchy and returns the chosen place as text. pathList holds the names
 * picked so far, starting with "全国", and CommonLocation.getLocation turns that path into the names
 * of the next level. A tap appends the name. If a deeper level exists and the title is "选择地区", the
 * list moves down; otherwise the full string for the path is returned under KEY_SET_CONTENT with
 * RESULT_OK. The toolbar's left button removes the last name and shows the previous level, or
 * finishes at the root.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.adapters.PersonalsetDetailsdownAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.CommonLocation;

public class PersonSetDetailsdownActivity extends SwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private PersonalsetDetailsdownAdapter adapter;
    private TiToolbar toolbar;
    private String title;
    private ArrayList<String> pathList = new ArrayList<>();
    /**
     * Stays true until the first drill-down; together with position 0 it marks a tap on the "不限"
     * row added at the top level.
     */
    private Boolean isRootLevel = true;

    public static final String KEY_SET_CONTENT = "KEY_SET_CONTENT";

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

        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
    }

    public void initListener() {
        toolbar.setToolbarLeftClickListener(this);
        listView.setOnItemClickListener(this);
    }

    public void loadData() {
        title = getIntent().getStringExtra("title");
        toolbar.setMidTitle(title);
        // Root of every path; deeper levels are looked up from the whole list of names.
        pathList.add("全国");
        ArrayList<String> arrayList = CommonLocation.getLocation(pathList);
        // With the title "选择地域", a "不限" row is inserted at position 0 of the top level.
        if (title.equals("选择地域")) {
            arrayList.add(0,"不限");
        }
        adapter.setDatatoAdapter(arrayList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped name is appended before the lookup, so both the next level and getFullString
        // include it.
        pathList.add(adapter.getItem(position));
        ArrayList<String> arrayList = CommonLocation.getLocation(pathList);
        if (arrayList != null && title.equals("选择地区")) {
            isRootLevel = false;
            adapter.setDatatoAdapter(arrayList);
            adapter.notifyDataSetChanged();
        } else {
            String finalStr = CommonLocation.getFullString(pathList);
            Intent intent = new Intent();
            // For example, tapping row 0 on the top level returns "不限" instead of the built path
            // string.
            if (isRootLevel && position==0) {
                intent.putExtra(KEY_SET_CONTENT, "不限");
            }else{
                intent.putExtra(KEY_SET_CONTENT, finalStr);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left_cancel:
                // Always keeps the root name: when only "全国" remains, the screen finishes instead
                // of removing it.
                if (pathList.size() - 1 > 0) {
                    pathList.remove(pathList.size() - 1);
                    ArrayList<String> arrayList = CommonLocation.getLocation(pathList);
                    adapter.setDatatoAdapter(arrayList);
                    adapter.notifyDataSetChanged();
                } else {
                    finish();
                }
                break;
        }
    }
}
