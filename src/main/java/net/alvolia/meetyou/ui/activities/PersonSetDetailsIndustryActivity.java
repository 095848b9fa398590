/*
 * Two-level industry picker that returns a label id. Industry data is set up on a background
 * thread, and the top-level list is posted back to the main thread through the handler; when the
 * "title" extra is "search_industry", an entry "不限" with id 0 is put first. Tapping a top-level
 * entry replaces the list with its sub-industries, headed by an entry with the parent's own id.
 * Tapping any entry while expanded, or an id-0 entry at any time, returns its id under
 * KEY_SET_CONTENT_ID and finishes. The toolbar's left button goes from the sub-list back to the
 * top level, or closes the screen from there.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilerix.im.model.TiLabelInfo;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.adapters.PersonalsetDetailsIndustryAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.CommonIndustry;

public class PersonSetDetailsIndustryActivity extends SwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private PersonalsetDetailsIndustryAdapter adapter;
    private TiToolbar toolbar;
    private String title;
    public static final String KEY_SET_CONTENT = "KEY_SET_CONTENT_ID";
    /**
     * True while the list shows one parent's sub-industries; it decides whether a tap drills down
     * or returns, and whether the back button rebuilds the top level or finishes.
     */
    private boolean expanded;

    /**
     * Created on the main thread, so runnables posted from the loader thread run there and may
     * touch the adapter.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_person_set_details_industry);

        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        listView = (ListView) findViewById(R.id.lv_personset_details_industry);
        adapter = new PersonalsetDetailsIndustryAdapter(this);
        listView.setAdapter(adapter);
        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
    }

    private void initListener() {
        listView.setOnItemClickListener(this);
        toolbar.setToolbarLeftClickListener(this);
    }

    private void loadData() {
        title = getIntent().getStringExtra("title");

        // CommonIndustry.initialize runs off the main thread; the adapter is filled only after it
        // completes, through handler.post.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                CommonIndustry.initialize();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<TiLabelInfo> arrayList = new ArrayList<>();

                        if (arrayList != null) {
                            arrayList.clear();
                        }
                        arrayList.addAll(CommonIndustry.getIndustry());
                        if (title.equals("search_industry")) {
                            TiLabelInfo tiLabelInfo = new TiLabelInfo();
                            tiLabelInfo.labelId = 0;
                            tiLabelInfo.labelName = "不限";
                            arrayList.add(0, tiLabelInfo);
                        }

                        adapter.setDatatoAdapter(arrayList);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        t.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An id-0 entry, the "不限" row in search mode, is returned at once instead of being
        // expanded.
        if (adapter.getItem(position).labelId == 0) {
            Intent intent = new Intent();
            intent.putExtra(KEY_SET_CONTENT, adapter.getItem(position).labelId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            if (!expanded) {
                expanded = true;
                ArrayList<TiLabelInfo> arrayList = new ArrayList<>();

                if (arrayList != null) {
                    arrayList.clear();
                }
                // Loads the children of the tapped top-level industry by its id.
                arrayList.addAll(CommonIndustry.getIndustry(Integer.valueOf(adapter.getItem(position).labelId)));
                // The header row keeps the parent's id, so picking it returns the parent industry
                // itself; in search mode it is labelled "不限", otherwise it uses the parent's name.
                TiLabelInfo tiLabelInfo = new TiLabelInfo();
                tiLabelInfo.labelId = adapter.getItem(position).labelId;
                if (title.equals("search_industry")) {
                    tiLabelInfo.labelName = "不限";
                } else {
                    tiLabelInfo.labelName = adapter.getItem(position).labelName;
                }
                arrayList.add(0, tiLabelInfo);
                adapter.setDatatoAdapter(arrayList);
                adapter.notifyDataSetChanged();
            } else {
                // A tap on the second level returns that sub-industry's id.
                Intent intent = new Intent();
                intent.putExtra(KEY_SET_CONTENT, adapter.getItem(position).labelId);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (expanded) {
            expanded = false;
            ArrayList<TiLabelInfo> arrayList = new ArrayList<>();

            if (arrayList != null) {
                arrayList.clear();
            }

            arrayList.addAll(CommonIndustry.getIndustry());
            if (title.equals("search_industry")) {

                TiLabelInfo tiLabelInfo = new TiLabelInfo();
                tiLabelInfo.labelId = 0;
                tiLabelInfo.labelName = "不限";
                arrayList.add(0, tiLabelInfo);
            }

            adapter.setDatatoAdapter(arrayList);
            adapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }
}
