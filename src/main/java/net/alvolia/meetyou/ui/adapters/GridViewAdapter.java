/*
 * Backs a photo-picker grid with one cell per image path plus a trailing add cell. Each photo cell
 * has a delete button whose tag carries that cell's path, so the shared listener from
 * setOnDeleteListener can tell which image to remove, for example by calling delete. When paths is
 * null, only the add cell is shown.
 */
package net.alvolia.meetyou.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.utils.TiBitmapConverter;

public class GridViewAdapter extends BaseAdapter
{

    // 数据
    private ArrayList<String> paths;
    /**
     * The listener is attached only when a cell is first inflated. It must therefore be set before
     * the grid first draws, and recycled cells keep the listener they were given.
     */
    private View.OnClickListener deleteListener;

    public void setOnDeleteListener(View.OnClickListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * 将数据传给Adapter
     */
    public void setDataToAdapter(ArrayList<String> paths)
    {
        // Stores the caller's list itself, so delete removes from that same list.
        this.paths = paths;
    }

    /**
     * 获得传递的数据List<String>
     */
    public ArrayList<String> getPaths()
    {
        return paths;
    }


    /**
     * 删除其中一个路径
     */
    public void delete(String path)
    {
        // Removes the first equal path. The adapter is not notified here, so the caller redraws
        // afterwards.
        if (this.paths.contains(path))
            this.paths.remove(path);
    }
    
    @Override
    public int getCount()
    {
        // Always one more than the number of paths, to leave room for the add cell: 3 paths give 4
        // cells and null gives 1.
        return paths == null ? 1 : paths.size() + 1;
    }

    @Override
    public String getItem(int position)
    {
        // Valid only for positions below paths.size(), because the last position is the add cell.
        return paths.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // 判断是否创建Item的布局
        if (convertView == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_with_delete, null);
            // 对按钮做监听,传递就是要删除的图片
            convertView.findViewById(R.id.iv_del).setOnClickListener(deleteListener);
        }


        // Made visible again because a recycled cell may have been hidden as the tenth slot.
        convertView.setVisibility(View.VISIBLE);
        // Three cases follow. A position with a path shows its thumbnail and delete button.
        // Position 9 with no path there is the add cell after nine photos, and it is hidden. Any
        // other position is the add cell and shows the plus image.
        if (paths != null && position < paths.size())
        {
            // 显示删除图片
            convertView.findViewById(R.id.iv_del).setVisibility(View.VISIBLE);
            // 将照片缩略图加载到ImageView上
            String path = getItem(position);
            // Tagging the delete button with the path lets the shared listener tell which image to
            // drop.
            convertView.findViewById(R.id.iv_del).setTag(path);
            try
            {
                ((ImageView) convertView.findViewById(R.id.iv_img)).setImageBitmap(TiBitmapConverter.revisionThumbSize(path));
            } catch (IOException e)
            {
                ((ImageView) convertView.findViewById(R.id.iv_img)).setImageBitmap(null);
                // If the thumbnail cannot be read, the image is cleared rather than left showing a
                // recycled cell's old picture.
                e.printStackTrace();
            }
        } else if (position == 9)
        {
            // 已有9张照片时隐藏添加按钮
            convertView.setVisibility(View.GONE);
        } else
        {
            // 没有照片或者数据=null时
            // 加载默认加号图片,隐藏删除图片
            ((ImageView) convertView.findViewById(R.id.iv_img)).setImageResource(R.drawable.more_pic);
            // INVISIBLE, rather than GONE, keeps the delete button's space in the layout.
            convertView.findViewById(R.id.iv_del).setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
