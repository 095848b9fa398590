/*
 * Shows the logged-in user's guilds with the main guild first, and opens a guild's details when
 * its row is tapped. The guild list comes from LoginInfo's user info and is reordered into
 * sortedGuilds, which also backs the adapter, so list positions map directly to that list. The
 * search label opens a separate search screen.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.adapters.MyGuildAdapter;
import net.alvolia.meetyou.ui.controls.MyListView;

public class MyGuildActivity extends SwipeBackActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
    private TextView searchView;
    private MyListView listView;
    private MyGuildAdapter adapter;
    private TiUserInfo userInfo;
    private ArrayList<TiGuildInfo> sortedGuilds;
    private View emptyView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_guild);
        initFindView();
        loadData();
        initListener();

    }

    private void initFindView(){
        listView = (MyListView)findViewById(R.id.lv_myguild);
        adapter = new MyGuildAdapter(this);
        listView.setAdapter(adapter);
        searchView = (TextView)findViewById(R.id.tv_myguild_search);
        emptyView = findViewById(R.id.v2);
    }
    private void initListener(){
        listView.setOnItemClickListener(this);
        searchView.setOnClickListener(this);
    }
    private void loadData(){
        userInfo = LoginInfo.getInstance().userInfo;
        // Without a positive mainGuildId no guild is moved to the front and the original order is
        // kept.
        if(userInfo.guilds!=null){
            if(userInfo.guilds.size()>0){
                // There are two passes. The first adds only the first guild whose id equals
                // mainGuildId, and the second adds every other guild in its original order. For
                // example, ids [3, 7, 9] with main 7 give [7, 3, 9]. A second guild sharing the
                // main id is dropped by both passes.
                sortedGuilds = new ArrayList<>();
                for (TiGuildInfo guild:userInfo.guilds
                     ) {
                    if(guild.getId()==userInfo.mainGuildId){
                        sortedGuilds.add(guild);
                        break;
                    }
                }
                for (TiGuildInfo guild:userInfo.guilds
                        ) {
                    if(guild.getId()!=userInfo.mainGuildId){
                        sortedGuilds.add(guild);
                    }
                }
                adapter.setArrayList(sortedGuilds);
                adapter.notifyDataSetChanged();
            }

        }
        // With a null or empty guild list, sortedGuilds stays null and the adapter is never given
        // data. Only the v2 view is hidden.
        if (null==userInfo.guilds || userInfo.guilds.size()==0){
            emptyView.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_myguild_search:
                Intent intent = new Intent(this, MyGuildDetailsSearchingActivity.class);
                this.startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, MyGuildDetailsActivity.class);
        // The guild is serialised with TiObjectConverter under the "TiGuildInfo" key, which
        // MyGuildDetailsActivity reads back with getObject. The position indexes sortedGuilds
        // because the adapter shows that same list.
        intent.putExtra("TiGuildInfo", TiObjectConverter.getBytes(sortedGuilds.get(position)));
        this.startActivity(intent);
    }


}
