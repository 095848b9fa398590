/*
 * Lists the user's score history. loadData passes an empty list to
 * ServiceProcessor.getScoreHistory, which fills it. When the callback reports a non-null Long, the
 * list is given to the adapter on the UI thread. Tapping a row opens the contact detail screen for
 * that entry's fromUser.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiScoreHistoryObj;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.MySincerityAdapter;

/**
 * 我的诚信
 */
public class MySincerityActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private MySincerityAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_sincerity);
        initFindView();
        loadData();
        initListener();
    }

    private void initFindView() {
        listView = (ListView) findViewById(R.id.lv_my_sincerity);
        adapter = new MySincerityAdapter(this);

        listView.setAdapter(adapter);
    }

    private void loadData() {
        // Declared final so the callback can read it; the request fills it and this class never
        // adds to it.
        final ArrayList<TiScoreHistoryObj> arrayList = new ArrayList<>();
        ServiceProcessor.getScoreHistory(null, arrayList, new TiCallback() {
            @Override
            public void process(Object o) {
                handleScoreHistory((Long) o);
            }

            public void handleScoreHistory(Long aLong) {
                // A null result leaves the adapter untouched, so the list stays empty.
                if (aLong != null) {
                    // The callback may run off the UI thread, so the adapter is updated through
                    // runOnUiThread.
                    MySincerityActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setDataToAdapter(arrayList);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    private void initListener() {
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the adapter's items directly to find the entry whose sender is
        // opened.
        TiUserInfo userInfo = adapter.getItem(position).fromUser;
        ContactDetailActivity.goToContactDetailActivity(this, userInfo);
    }
}
