/*
 * Lists recommended guilds and offers a way into guild search. onCreate finds the views, asks the
 * service for recommended guilds, whose callback fills the adapter on the UI thread, and then
 * wires the listeners. The search button opens MyGuildDetailsSearchActivity. Tapping a guild opens
 * GuildIntroductionActivity with a URL that carries the guild id, the user id and whether the user
 * has joined it.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.MyGuildOnlyRecommendAdapter;
import net.alvolia.meetyou.ui.controls.MyListView;
import net.alvolia.meetyou.utils.Consts;

public class MyGuildDetailsSearchingActivity extends SwipeBackActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private MyListView listView;
    private MyGuildOnlyRecommendAdapter recommendAdapter;
    private TextView searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_guild_details_searching);
        initFindView();
        loadData();
        initListener();
    }

    private void initFindView() {
        listView = (MyListView) findViewById(R.id.lv_myguild_recommend);
        recommendAdapter = new MyGuildOnlyRecommendAdapter(this);
        listView.setAdapter(recommendAdapter);

        searchButton = (TextView) findViewById(R.id.tv_myguild_search);
    }

    private void loadData() {
        // The result comes back as an untyped Object, is cast to a guild list and is set on the
        // adapter from the UI thread.
        ServiceProcessor.getRecommendGuildInfo(new TiCallback() {
            @Override
            public void process(Object o) {
                handleRecommendGuilds((ArrayList<TiGuildInfo>) o);
            }

            public void handleRecommendGuilds(final ArrayList<TiGuildInfo> arrayList){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recommendAdapter.setGuildToAdapter(arrayList);
                        recommendAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void initListener() {
        searchButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the search button is handled, and other ids fall through.
        switch (v.getId()) {
            case R.id.tv_myguild_search:
                Intent intent = new Intent(this, MyGuildDetailsSearchActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the base URL followed by "guildid=…&userid=…&isjoin=…". For example, guild 7,
        // user 42 and no membership give "…guildid=7&userid=42&isjoin=false".
        StringBuilder sb = new StringBuilder();
        sb.append(Consts.GUILD_INTRODUCTION_URL).append("guildid=")
                .append(String.valueOf(recommendAdapter.getItem(position).getId())).append("&userid=")
                .append(LoginInfo.getInstance().userInfo.getId()).append("&isjoin=");
        Boolean isJoin = false;
        // A null or empty guild list on the logged-in user leaves isJoin false.
        if (LoginInfo.getInstance().userInfo.guilds != null && LoginInfo.getInstance().userInfo.guilds.size() > 0) {
            for (final TiGuildInfo infoItem : LoginInfo.getInstance().userInfo.guilds) {
                if (recommendAdapter.getItem(position).getId() == infoItem.getId()) {
                    isJoin = true;
                    break;
                }
            }
        }
        sb.append(isJoin);
        Intent intent = new Intent(this, GuildIntroductionActivity.class);
        intent.putExtra("_URL", sb.toString());
        startActivity(intent);
    }
}
