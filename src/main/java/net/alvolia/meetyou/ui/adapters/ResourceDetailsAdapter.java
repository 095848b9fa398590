/*
 * Backs a grid of up to nine image slots: remote thumbnails first, then local files, then one
 * extra add-picture slot while fewer than nine paths are held. Both path lists must be set before
 * the grid draws. The delete listener must be set before the first cells are inflated, because it
 * is attached only when a cell is created. Each filled cell leaves its path in the delete button's
 * tag for that listener to read.
 */
package net.alvolia.meetyou.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiBitmapConverter;

public class ResourceDetailsAdapter extends BaseAdapter {
	private ArrayList<String> remotePaths;
	private ArrayList<String> localPaths;
	private View.OnClickListener deleteListener;

	/**
	 * Keeps the given list itself, so delete also changes the caller's list; null becomes an empty
	 * list.
	 */
	public void setRemoteDataToAdapter(ArrayList<String> paths) {
		if (paths == null) {
			remotePaths = new ArrayList<String>();
		} else {
			remotePaths = paths;
		}
	}

	public void setLocalDataToAdapter(ArrayList<String> localpaths) {
		if (localpaths == null) {
			localPaths = new ArrayList<String>();
		} else {
			localPaths = localpaths;
		}
	}
	public ArrayList<String> getLocalPaths(){
		return localPaths;
	}
	public ArrayList<String> getRemotePaths(){
		return remotePaths;
	}
	public void setOnDeleteListener(View.OnClickListener listener){
		this.deleteListener=listener;
	}
	/**
	 * Removes the first equal entry from each list that holds it; no refresh is triggered here.
	 */
	public void delete(String path){
		if(localPaths.contains(path)){
			localPaths.remove(path);
		}
		if(remotePaths.contains(path)){
			remotePaths.remove(path);
		}
	}
	@Override
	public int getCount() {
		int count = 0;
		if (remotePaths != null) {
			count += remotePaths.size();
		}
		if (localPaths != null) {
			count += localPaths.size();
		}

		// 不足9张时多出一格用于添加图片
		if (count < 9) {
			count += 1;
		}

		return count;
	}

	@Override
	public String getItem(int position) {
		// Example: with 3 remote and 2 local paths, positions 0 to 2 are remote, 3 and 4 map to
		// local index 0 and 1, and position 5 is the add slot, returned as an empty string.
		return position == remotePaths.size() + localPaths.size() ? ""
				: (position < remotePaths.size() ? remotePaths.get(position)
						: localPaths.get(position - remotePaths.size()));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.inflate_resource_details, null);
			convertView.findViewById(R.id.iv_del).setOnClickListener(deleteListener);
		}

		// A tag on the cell means it last started a remote image load; cancelling that load keeps
		// a late download from landing in a reused cell.
		if (convertView.getTag() != null) {// 如果是带标签的意味本来是显示的图片资源
			ImageLoader.getInstance().cancelDisplayTask(
					(ImageView) convertView.findViewById(R.id.iv_img));
		}

		if (position < localPaths.size() + remotePaths.size()) {//有图片路径的情况
			String path = getItem(position);

			convertView.findViewById(R.id.iv_del).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.iv_del).setTag(path);//注意：将图路径所对应的缩略图相对路径path设置到删除键的tag上
			if (position < remotePaths.size()) {
				ImageLoader.getInstance().displayImage(
						Consts.PREFIX_IMAGES_THUMB_URL + path,
						(ImageView) convertView.findViewById(R.id.iv_img),
						Consts.THUMB_IMGOPTION);
				convertView.setTag(path);
			} else {
				try {
					((ImageView) convertView.findViewById(R.id.iv_img)).setImageBitmap(TiBitmapConverter.revisionThumbSize(path));
					convertView.setTag(null);
				} catch (IOException e) {
					e.printStackTrace();
					((ImageView) convertView.findViewById(R.id.iv_img)).setImageBitmap(null);
					convertView.setTag(null);
				}
			}
		} else {// 这块位置没有图片路径
			if (position == 9) {
				convertView.setVisibility(View.GONE);//不在显示了
				convertView.setTag(null);
			} else {
				((ImageView) convertView.findViewById(R.id.iv_img)).setImageResource(R.drawable.more_pic);
				convertView.findViewById(R.id.iv_del).setVisibility(View.GONE);
				convertView.setTag(null);
			}
		}

		return convertView;
	}
}
