/*
 * Shows balance log entries in a RecyclerView, followed by a single footer row. getItemCount is
 * always the list size plus one, and the last position binds null, which the holder turns into a
 * footer reading "load more" or "no more data" depending on hasMore. setData replaces the list,
 * addData appends a page, and both set hasMore when the page has at least 20 entries. The paging
 * cursor is kept by the caller through setLastId and read back with getLoadLastID.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiBalanceLogObj;
import net.alvolia.meetyou.utils.AmountUtils;
import net.alvolia.meetyou.utils.Consts;

public class RechargeAndWithdrawalsRVAdapter extends RecyclerView.Adapter<RechargeAndWithdrawalsRVAdapter.BalanceLogHolder> {
	/**
	 * Starts empty, so before any data arrives the adapter shows only the footer; setData replaces
	 * this with the caller's own list.
	 */
	private ArrayList<TiBalanceLogObj> dataList = new ArrayList<>();
	private boolean hasMore = false;
	private long lastId;

	public void setData(ArrayList<TiBalanceLogObj> list) {
		this.dataList = list;
		// A page of 20 or more counts as possibly followed by another; 19 entries turn hasMore
		// off.
		this.hasMore = list.size() >= 20;
		this.notifyDataSetChanged();
	}

	public void addData(ArrayList<TiBalanceLogObj> list) {
		this.dataList.addAll(list);
		// Judged from the appended page alone, not from the total: appending 5 entries to 40 turns
		// hasMore off.
		this.hasMore = list.size() >= 20;
		this.notifyDataSetChanged();
	}

	public void setNeedLoadMore(boolean needLoad) {
		this.hasMore = needLoad;
		// Position dataList.size() is the footer, so only the footer rebinds to show the new text.
		this.notifyItemChanged(dataList.size());
	}

	public void setLastId(long id) {
		this.lastId = id;
	}

	public boolean getNeedLoadMore() {
		return hasMore;
	}

	public long getLoadLastID() {
		// Returns -1 whenever the list is empty, even after setLastId; otherwise it returns the
		// last value set, which is 0 if setLastId was never called.
		return dataList.size() == 0 ? -1 : lastId;
	}

	@Override
	public BalanceLogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_rechargeandwithdrawals_item, parent, false);
		return new BalanceLogHolder(v);
	}

	@Override
	public void onBindViewHolder(BalanceLogHolder holder, int position) {
		// Only the position past the last entry reaches this null branch.
		holder.bind(position < dataList.size() ? dataList.get(position) : null);
	}

	@Override
	public int getItemCount() {
		return this.dataList.size() + 1;
	}

	/**
	 * An inner class, so showFooterState can read the adapter's hasMore directly.
	 */
	class BalanceLogHolder extends RecyclerView.ViewHolder {
		private View rootLayout;
		private TextView typeText;
		private TextView stateText;
		private TextView numberText;
		private TextView timeText;
		private ImageView picImage;
		private View bottomLayout;
		private TextView bottomText;
		private TiBalanceLogObj balanceLog;

		public BalanceLogHolder(View itemView) {
			super(itemView);
			rootLayout = itemView.findViewById(R.id.inflate_rechargeandwithdrawals_root_layout);
			typeText = (TextView) itemView.findViewById(R.id.inflate_rechargeandwithdrawals_type_tv);
			stateText = (TextView) itemView.findViewById(R.id.inflate_rechargeandwithdrawals_state_tv);
			numberText = (TextView) itemView.findViewById(R.id.inflate_rechargeandwithdrawals_number_tv);
			timeText = (TextView) itemView.findViewById(R.id.inflate_rechargeandwithdrawals_time_tv);
			picImage = (ImageView) itemView.findViewById(R.id.inflate_rechargeandwithdrawals_pic);
			bottomLayout = itemView.findViewById(R.id.inflate_rechargeandwithdrawals_bottom_layout);
			bottomText = (TextView) itemView.findViewById(R.id.inflate_rechargeandwithdrawals_bottom_tv);
		}

		/**
		 * A footer bind leaves balanceLog holding whatever entry this holder last showed.
		 */
		public void bind(TiBalanceLogObj data) {
			if (data != null) {
				this.balanceLog = data;
				setData();
			} else
				showFooterState();
		}

		private void setData() {
			// A holder can move between footer and data positions, so both layouts are toggled on
			// every bind.
			rootLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);

			typeText.setText(balanceLog.type);
			// Zero counts as non-negative and takes the red_bill_record color; only negative
			// balances use link_color.
			if (balanceLog.balance >= 0)
				stateText.setTextColor(itemView.getResources().getColor(R.color.red_bill_record));
			else
				stateText.setTextColor(itemView.getResources().getColor(R.color.link_color));
			stateText.setText(balanceLog.desc);
			numberText.setText(AmountUtils.getBanlanceString(balanceLog.balance) + " 元");

			// Hidden first so a recycled row keeps no icon when the type is neither of the two
			// strings below.
			picImage.setVisibility(View.GONE);
			if (balanceLog.type.equals("提现")) {
				picImage.setVisibility(View.VISIBLE);
				picImage.setImageResource(R.drawable.pic_hongbaoti);
			} else if (balanceLog.type.equals("充值")) {
				picImage.setVisibility(View.VISIBLE);
				picImage.setImageResource(R.drawable.pic_hongbaochong);
			}
			timeText.setText(Consts.getStandardTimeStamp(balanceLog.createtime));
		}

		private void showFooterState() {
			rootLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			// hasMore is read at bind time, so setNeedLoadMore refreshes the footer by rebinding
			// it.
			if (hasMore)
				bottomText.setText("加载更多数据");
			else
				bottomText.setText("没有更多数据");
		}

	}
}
