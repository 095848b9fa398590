/*
 * Lists the guilds a user belongs to as rows showing the guild name and the user's title in it.
 * Tapping a row's guild image opens GuildIntroductionActivity with a web address built from the
 * guild id, the logged-in user's id and whether that user has joined the guild. The data list is
 * swapped in whole by the setter and read by getCount, getItem and getView.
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

import com.brilerix.im.model.LoginInfo;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.utils.Consts;

public class GuildsAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    public GuildsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        guilds = new ArrayList<>();
    }

    /**
     * Starts as an empty list but can become null through the setter, which is why getCount guards
     * against null.
     */
    ArrayList<TiGuildInfo> guilds;

    /**
     * Replaces the list reference without notifying observers. The list view shows the new data
     * only after notifyDataSetChanged or a new layout pass.
     */
    public void setDatatoguildsAdapter(ArrayList<TiGuildInfo> _guilds) {

        this.guilds = _guilds;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated with no parent, so the layout root's own layout parameters are not applied.
            // Recycled views are reused as they are.
            convertView = inflater.inflate(R.layout.inflate_newguilds, null);
        }

        final TiGuildInfo tiGuildInfo = getItem(position);

        String guildName = tiGuildInfo.guildName;
        String guildTitle = tiGuildInfo.guildTitle;

        // A guild with a non-empty name but no title is shown with the default title "会员". A null
        // or empty name leaves the title as it is, null included.
        if (guildName != null && guildName.length() > 0 && guildTitle == null) {
            guildTitle = "会员";
        }

        TextView tv_guilds = (TextView) convertView.findViewById(R.id.tv_guilds);
        TextView tvGuildsName = (TextView) convertView.findViewById(R.id.tv_guilds_name);
        ImageView iv_guilds_guild_pic = (ImageView) convertView.findViewById(R.id.iv_guilds_guild_pic);
        TextView tv_guilds_title_content = (TextView) convertView.findViewById(R.id.tv_guilds_title_content);

        tv_guilds.setText("社群:");
        tvGuildsName.setText(guildName);
        tv_guilds_title_content.setText(guildTitle);


        // A new listener is set on each bind, so a recycled view always opens the guild of its
        // current position.
        iv_guilds_guild_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the query onto Consts.GUILD_INTRODUCTION_URL. For example, guild 12, user
                // 5 and a joined user give "guildid=12&userid=5&isjoin=true" after that prefix.
                StringBuilder sb = new StringBuilder();
                sb.append(Consts.GUILD_INTRODUCTION_URL);
                sb.append("guildid=");
                sb.append(String.valueOf(tiGuildInfo.getId()));
                sb.append("&userid=");
                sb.append(LoginInfo.getInstance().userInfo.getId());
                sb.append("&isjoin=");
                Boolean isJoin = false;
                // isJoin becomes true only when the logged-in user's guild list holds a guild with
                // the same id. A null or empty list leaves it false.
                if (LoginInfo.getInstance().userInfo.guilds != null && LoginInfo.getInstance().userInfo.guilds.size() > 0) {
                    for (TiGuildInfo guildInfo : LoginInfo.getInstance().userInfo.guilds) {
                        if (tiGuildInfo.getId() == guildInfo.getId()) {
                            isJoin = true;
                            break;
                        }
                    }
                }
                sb.append(isJoin);
                Intent i = new Intent(v.getContext(), GuildIntroductionActivity.class);
                // The activity reads the finished address from the "_URL" extra.
                i.putExtra("_URL", sb.toString());
                v.getContext().startActivity(i);
            }
        });

        return convertView;
    }
}
