/*
 * Lists the guilds on the user's card, each row showing "商会: " and the guild name joined to its
 * title with " - ". Tapping a row's image opens GuildIntroductionActivity with that guild
 * serialized to bytes by TiObjectConverter, not with a web address. The data list is swapped in
 * whole by the setter and read by getCount, getItem and getView.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;

public class MyCardGuildAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    public MyCardGuildAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        guilds = new ArrayList<>();
    }

    /**
     * Starts empty but can become null through the setter, which getCount handles by returning 0.
     */
    ArrayList<TiGuildInfo> guilds;

    /**
     * Swaps the list without notifying observers. Callers must refresh the list view themselves.
     */
    public void setDatatoGuildAdapter(ArrayList<TiGuildInfo> guilds) {
        this.guilds = guilds;
    }

    @Override
    public int getCount() {
        return guilds == null ? 0 : guilds.size();
    }

    @Override
    public TiGuildInfo getItem(int position) {
        return guilds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.inflate_my_card_guild, null);
        }
        final TiGuildInfo guildInfo = getItem(position);

        String name = guildInfo.guildName;
        String title = guildInfo.guildTitle;

        TextView tv_mycard_guild_content = (TextView) convertView.findViewById(R.id.tv_mycard_name_content);
        TextView tv_mycard_guild = (TextView) convertView.findViewById(R.id.tv_mycard_name);
        ImageView iv_contact_detail_pic = (ImageView) convertView.findViewById(R.id.iv_contact_detail_pic);

        tv_mycard_guild.setText("商会: ");
        // Plain string joining, so a guild "A" with title "B" reads "A - B".
        tv_mycard_guild_content.setText(name + " - " + title);


        // Set on every bind so a recycled row opens the guild of its current position. The final
        // local is captured per call.
        iv_contact_detail_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), GuildIntroductionActivity.class);

                // The guild travels as a byte array under the "TiGuildInfo" extra. The activity
                // must convert it back with the matching TiObjectConverter call.
                intent.putExtra("TiGuildInfo", TiObjectConverter.getBytes(guildInfo));
                v.getContext().startActivity(intent);
            }
        });

        return convertView;
    }
}
