/*
 * Lists red envelope history in a ListView in one of two modes set by stateModel. Mode 1 shows
 * envelopes the user picked, as TiBonusPickHistory, and mode 2 shows envelopes the user sent, as
 * TiBonusHistory with a pick or expiry status. getCount adds a footer row after the data, which
 * getView inflates from the load-more layout. Views are tagged "loadmore" or "normal" under
 * R.id.adapter_first, so a recycled footer is never reused as a data row. setDatatoAdapter
 * replaces the list and addDatatoAdapter appends a page; both set hasMore from a page size of 20,
 * and the caller keeps the paging id through setLastId.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiBasiceBounsModel;
import net.alvolia.meetyou.models.TiBonusHistory;
import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.models.TiBonusPickHistory;

/**
 * @explain 红包记录数据适配器
 */
public class RedEnvelopeRecordAdapter extends BaseAdapter {
	/**
	 * Holds either record type, and getView casts each entry by stateModel, so the entries must
	 * match the mode passed with them.
	 */
	private ArrayList<TiBasiceBounsModel> historyList = new ArrayList<>();

	private Context context;
	/**
	 * A boxed Long that stays null until setLastId; getLoadLastId unboxes it when the list is
	 * non-empty, so setLastId has to be called before then.
	 */
	private Long lastId;
	private int stateModel;
	private boolean hasMore;
	/**
	 * One animation instance is loaded once and shared by every footer view.
	 */
	private RotateAnimation loadAnimation;

	public RedEnvelopeRecordAdapter(Context context) {
		this.context = context;

		// The cast needs R.anim.rotating to produce a RotateAnimation; the linear interpolator
		// keeps the spin at a constant speed.
		loadAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
		LinearInterpolator lir = new LinearInterpolator();
		loadAnimation.setInterpolator(lir);
	}

	public int getStateModel() {
		return stateModel;
	}

	/**
	 * @param stateModel
	 *            记录模式（1 领取，2 发出）
	 */
	public void setDatatoAdapter(ArrayList<TiBasiceBounsModel> historys, int stateModel) {
		// Keeps the caller's list itself, and later appends go into it.
		this.historyList = historys;
		this.stateModel = stateModel;
		// A page of at least 20 entries means more may follow; 12 entries turn hasMore off.
		this.hasMore = historys.size() >= 20;
		notifyDataSetChanged();
	}

	public void addDatatoAdapter(ArrayList<TiBasiceBounsModel> historys, int stateModel) {
		// The mode is overwritten too, so existing entries are then cast under the new mode.
		this.historyList.addAll(historys);
		this.stateModel = stateModel;
		this.hasMore = historys.size() >= 20;
		notifyDataSetChanged();
	}

	public void setNeedLoadMore(boolean needLoad) {
		this.hasMore = needLoad;
		// Redraws the whole list, which rebuilds the footer with the new hasMore text.
		this.notifyDataSetChanged();
	}

	public boolean getNeedLoadMore() {
		return hasMore;
	}

	public void setLastId(long lastId) {
		this.lastId = lastId;
	}

	public long getLoadLastId() {
		// Returns -1 for an empty list without reading lastId.
		return historyList.size() == 0 ? -1 : lastId;
	}

	@Override
	public int getCount() {
		// Never below 1, because the footer row always exists.
		return historyList.size() + 1;
	}

	@Override
	public TiBasiceBounsModel getItem(int position) {
		// getView never calls this for the footer position, which it handles first.
		return historyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The footer is inflated fresh on every call and tagged so that data rows will not reuse
		// it.
		if (position == this.getCount() - 1) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_load_more, parent, false);
			convertView.setTag(R.id.adapter_first, "loadmore");
			// A footer at position 0 means there are no entries, so it shows loadmore_view with
			// blank text and no pull-up icon.
			if (position == 0) {
				convertView.findViewById(R.id.loadmore_view).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.pullup_icon).setVisibility(View.GONE);
				((TextView) convertView.findViewById(R.id.loadstate_tv)).setText("");
			} else {
				convertView.findViewById(R.id.pullup_icon).setVisibility(View.GONE);
				// With more pages the footer says "加载中..." and spins loading_icon; otherwise the
				// icon is hidden and the text says there is no more data.
				if (hasMore) {
					((TextView) convertView.findViewById(R.id.loadstate_tv)).setText("加载中...");
					convertView.findViewById(R.id.loading_icon).setAnimation(loadAnimation);
				} else {
					convertView.findViewById(R.id.loading_icon).setVisibility(View.GONE);
					((TextView) convertView.findViewById(R.id.loadstate_tv)).setText("没有更多数据!");
				}
			}
		} else {

			// A recycled view is reused only when it was tagged "normal"; a footer view is
			// discarded and a record row is inflated in its place.
			if (convertView == null || convertView.getTag(R.id.adapter_first).toString().equals("loadmore")) {
				convertView = LayoutInflater.from(context).inflate(R.layout.inflate_red_envelope_record, null);
				convertView.setTag(R.id.adapter_first, "normal");
			}

			TextView tv_record_name = (TextView) convertView.findViewById(R.id.tv_record_name);
			ImageView iv_record_icon = (ImageView) convertView.findViewById(R.id.iv_record_icon);
			TextView tv_record_time = (TextView) convertView.findViewById(R.id.tv_record_time);
			TextView tv_record_money = (TextView) convertView.findViewById(R.id.tv_record_money);
			TextView tv_record_state = (TextView) convertView.findViewById(R.id.tv_record_state);

			// Both formats are built on each call; times use the full date and amounts are shown
			// in yuan.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DecimalFormat decimalFormat = new DecimalFormat(context.getString(R.string.money_format));

        /*判断模式*/
			if (stateModel == 1) {
				/*领取模式*/
				TiBonusPickHistory bonusPickHistory = (TiBonusPickHistory) getItem(position);
				// The order's type decides the icon: type 1 hides it and every other type shows
				// it.
				TiBonusOrder order = bonusPickHistory.order;
				/*发红包用户的昵称*/
				tv_record_name.setText(bonusPickHistory.fromUser.getNickName());
				/*领取时间*/
				tv_record_time.setText(sdf.format(bonusPickHistory.pickTime));
				/*领取红包的类型*/
				iv_record_icon.setVisibility(order.type == 1 ? View.GONE : View.VISIBLE);
				/*领取金额，格式化进程*/
				tv_record_money.setText(decimalFormat.format((double) bonusPickHistory.pickAmount / 100) + "元");
				/*红包的状态*/
				tv_record_state.setVisibility(View.GONE);
			} else if (stateModel == 2) {
				// In sent mode the name shows the envelope kind from order.type rather than a
				// user.
				TiBonusHistory bonusHistory = (TiBonusHistory) getItem(position);
				TiBonusOrder order = bonusHistory.order;
				/*红包的名称*/
				tv_record_name.setText(order.type == 1 ? "普通红包" : "拼手气红包");
				/*发红包的时间*/
				tv_record_time.setText(sdf.format(bonusHistory.createtime));
				/*红包的类型*/
				iv_record_icon.setVisibility(order.type == 1 ? View.GONE : View.VISIBLE);
				/*红包金额，格式化进程*/
				tv_record_money.setText(decimalFormat.format((double) bonusHistory.order.amount / 100) + "元");
				/*红包的状态*/
				tv_record_state.setVisibility(View.VISIBLE);
				// Statuses 1 and 2 show picked/total in red_toolbar, statuses 3 and 4 show "已领完"
				// in text2_color, and statuses 5 and 6 show expiry. Any other status leaves the
				// text and color as this view last had them.
				switch (bonusHistory.status) {
				case 1:
				case 2:
					tv_record_state.setText("已领取" + bonusHistory.pickcount + "/" + order.number + "个");
					tv_record_state.setTextColor(ContextCompat.getColor(context, R.color.red_toolbar));
					break;
				case 3:
				case 4:
					tv_record_state.setText("已领完");
					tv_record_state.setTextColor(ContextCompat.getColor(context, R.color.text2_color));
					break;
				case 5:
				case 6:
					// When every envelope was picked the row shows plain "已过期" in text2_color;
					// otherwise it shows the counts in red_toolbar, for example pickcount 3 of
					// number 5 gives "已过期3/5个".
					if (bonusHistory.pickcount == order.number) {
						tv_record_state.setText("已过期");
						tv_record_state.setTextColor(ContextCompat.getColor(context, R.color.text2_color));
					} else {
						tv_record_state.setText("已过期" + bonusHistory.pickcount + "/" + order.number + "个");
						tv_record_state.setTextColor(ContextCompat.getColor(context, R.color.red_toolbar));
					}
					break;
				default:
					break;
				}
			}
		}
		// Returns a footer view or a record row, each carrying the adapter_first tag that getView
		// checks when the view comes back for reuse.
		return convertView;
	}

}
