/*
 * Lists an event's sign-ups from the static eventUsers list in a RecyclerView with dividers, and
 * fills a header with the number of sign-ups and the number of check-ins.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.divideritemdecoration.HorizontalDividerItemDecoration;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSocialContentEventUser;
import net.alvolia.meetyou.ui.adapters.EventAllUserAdapter;

public class EventAllUserActivity extends SwipeBackActivity {

    /**
     * The caller must set this before the activity starts; it is passed to the adapter and
     * iterated in onCreate, and a null list would throw there.
     */
    public static ArrayList<TiSocialContentEventUser> eventUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_all_user);
        initRecyclerView();
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.act_eventalluser_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .color(ContextCompat.getColor(this, R.color.divider_color))
                .size(getResources().getDimensionPixelSize(R.dimen.recyclerview_divider)).margin(0, 0).build());
        recyclerView.setAdapter(new EventAllUserAdapter(eventUsers));

        // A user counts as checked in only when checkInDateTime is positive. Example: five users
        // with two positive times give a header with 5 sign-ups and 2 check-ins.
        int count = 0;
        for (TiSocialContentEventUser u : eventUsers) {
            if (u.checkInDateTime > 0) {
                count++;
            }
        }
        ((TextView)findViewById(R.id.act_eventalluser_count)).setText("已报名"+eventUsers.size()+"人,已签到"+ count +"人");
    }
}
