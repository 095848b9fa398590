/*
 * Lists who picked a red envelope: each row shows the picker's avatar, nickname, pick time, amount
 * in yuan, and a best-luck mark. The list comes from the constructor or from setDatatoAdapter, and
 * the latter also sets bonusType, which decides whether that mark can appear at all. Rows reuse
 * convertView but look up their child views by id on every call.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiBonusPickInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.utils.Consts;

/**
 * @explain 红包领取详情数据适配器.
 *
 */
public class RedEnvelopeDetailsAdapter extends BaseAdapter {
    /**
     * The constructor replaces this empty list with its argument, which may be null; getCount
     * treats null as empty.
     */
    private ArrayList<TiBonusPickInfo> bonusPickInfos = new ArrayList<>();

    private Context context;
    /**
     * Only the value 2 lets the best-luck mark show, and it stays 0 until setDatatoAdapter is
     * called.
     */
    private int bonusType;
    /**
     * Holds only the amount formatted most recently, since each getView call overwrites it.
     */
    private String moneyText;

    public RedEnvelopeDetailsAdapter(Context context, ArrayList<TiBonusPickInfo> bonusPickInfos) {
        this.context = context;
        this.bonusPickInfos = bonusPickInfos;
    }

    /**
     * @param bonusType 红包类型
     */
    public void setDatatoAdapter(ArrayList<TiBonusPickInfo> bonusPickInfos, int bonusType) {
        // A null list keeps the current entries but still updates bonusType and redraws.
        if (bonusPickInfos != null)
            this.bonusPickInfos = bonusPickInfos;
        this.bonusType = bonusType;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bonusPickInfos != null ? bonusPickInfos.size() : 0;
    }

    @Override
    public TiBonusPickInfo getItem(int position) {
        return bonusPickInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled, so every field below is set on each call. When url is null no load
        // starts and the view's drawable is cleared.
        if (convertView == null) {
            // Inflated only when there is no view to reuse; since no holder is cached, the child
            // views are found again below.
            convertView = LayoutInflater.from(context).inflate(R.layout.inflate_red_envelope_details, null);
        }

        TiBonusPickInfo pickInfo = getItem(position);
        // Each pick must carry a pickUser, because it is used below without a null check.
        TiUserInfo userInfo = pickInfo.pickUser;
        ImageView iv_record_icon = (ImageView) convertView.findViewById(R.id.iv_record_icon);
        TextView tv_record_name = (TextView) convertView.findViewById(R.id.tv_record_name);
        TextView tv_record_time = (TextView) convertView.findViewById(R.id.tv_record_time);
        TextView tv_record_money = (TextView) convertView.findViewById(R.id.tv_record_money);
        TextView tv_record_good = (TextView) convertView.findViewById(R.id.tv_record_good);

        /*用户头像*/
        String url = userInfo.getAvatar(true);
        // An empty but non-null URL is still passed to ImageLoader; only null takes the clearing
        // branch.
        if(url != null)
            ImageLoader.getInstance().displayImage(url, iv_record_icon, Consts.BONUSROUNDIMGOPTION);
        else {
            ImageLoader.getInstance().cancelDisplayTask(iv_record_icon);
            iv_record_icon.setImageDrawable(null);
        }
        /*领取红包用户的昵称*/
        tv_record_name.setText(userInfo.getNickName());

        /*领取时间*/
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(pickInfo.pickTime);
        // A new Calendar holds the current time, which the pick time is compared with.
        Calendar calendar2 = Calendar.getInstance();

        SimpleDateFormat sdf;
        // A pick made today (same year and day-of-year) shows only the time. Other picks also show month
        // and day.
        if(calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)) {
            sdf = new SimpleDateFormat("HH:mm:ss");
        }else {
            sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
        }
        // pickTime is in milliseconds, which DateFormat.format accepts as a Number.
        tv_record_time.setText(sdf.format(pickInfo.pickTime));
        /*领取金额，格式化进程*/
        DecimalFormat decimalFormat = new DecimalFormat(context.getString(R.string.money_format));
        // Converting to Double before dividing keeps the fraction: 1234 becomes 12.34 rather than
        // the 12 that integer division would give, and the result is then shaped by the
        // money_format pattern.
        moneyText = decimalFormat.format(Double.valueOf(pickInfo.pickAmount) / 100);
        tv_record_money.setText(moneyText + "元");
        /*手气最佳*/
        if (bonusType == 2) {
            // With bonusType 2 the mark follows bestRace; with any other type it stays hidden.
            if (pickInfo.bestRace) {
                tv_record_good.setVisibility(View.VISIBLE);
            } else {
                tv_record_good.setVisibility(View.GONE);
            }
        } else {
            tv_record_good.setVisibility(View.GONE);
        }
        return convertView;
    }
}
