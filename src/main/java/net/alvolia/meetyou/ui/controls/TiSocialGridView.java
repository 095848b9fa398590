/*
 * Shows a post's image list as a thumbnail grid of up to nine cells and opens a full-screen pager
 * when a cell is tapped. setImagePaths first hides every row and cell, then picks a layout by list
 * size: one or two images go to the separate two-cell row, and three to nine are spread over three
 * rows of three. Each filled cell loads its thumbnail through the shared ImageLoader and gets a
 * click handler that finds the image's index in the stored list and starts ImagePagerActivity with
 * the whole list. Long presses on any cell are passed on to the grid's own long-click handling.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.activities.ImagePagerActivity;
import net.alvolia.meetyou.utils.Consts;

public class TiSocialGridView extends RelativeLayout implements View.OnLongClickListener {
    /**
     * Last non-null list given to setImagePaths; the pager receives it whole and indexOfUrl
     * searches it, so it has to match the cells currently shown.
     */
    private ArrayList<String> imagePaths;
    private LinearLayout firstLayout;
    private MyImageView firstPic1;
    private MyImageView firstPic2;
    private MyImageView firstPic3;
    private LinearLayout secondLayout;
    private MyImageView secondPic1;
    private MyImageView secondPic2;
    private MyImageView secondPic3;
    private LinearLayout thirdLayout;
    private MyImageView thirdPic1;
    private MyImageView thirdPic2;
    private MyImageView thirdPic3;
    private LinearLayout fourLayout;
    private MyImageView fourPic1;
    private MyImageView fourPic2;

	public TiSocialGridView(Context context) {
		super(context);
		initViews();
	}
	
	public TiSocialGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public TiSocialGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

    /**
     * Inflates the layout into this view and caches every row and cell; the other methods use
     * these fields without null checks, so the layout must define each id with the type it is cast
     * to.
     */
    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.item_ti_social_gridview, this, true);
        firstLayout = (LinearLayout) findViewById(R.id.ti_gridview_first_layout);
        firstPic1 = (MyImageView) findViewById(R.id.ti_gridview_first_layout_pic1);
        firstPic2 = (MyImageView) findViewById(R.id.ti_gridview_first_layout_pic2);
        firstPic3 = (MyImageView) findViewById(R.id.ti_gridview_first_layout_pic3);
        secondLayout = (LinearLayout) findViewById(R.id.ti_gridview_second_layout);
        secondPic1 = (MyImageView) findViewById(R.id.ti_gridview_second_layout_pic1);
        secondPic2 = (MyImageView) findViewById(R.id.ti_gridview_second_layout_pic2);
        secondPic3 = (MyImageView) findViewById(R.id.ti_gridview_second_layout_pic3);
        thirdLayout = (LinearLayout) findViewById(R.id.ti_gridview_third_layout);
        thirdPic1 = (MyImageView) findViewById(R.id.ti_gridview_third_layout_pic1);
        thirdPic2 = (MyImageView) findViewById(R.id.ti_gridview_third_layout_pic2);
        thirdPic3 = (MyImageView) findViewById(R.id.ti_gridview_third_layout_pic3);
        fourLayout = (LinearLayout) findViewById(R.id.ti_gridview_fourblock_ayout);
        fourPic1= (MyImageView) findViewById(R.id.ti_gridview_fourblock_ayout_pic1);
        fourPic2= (MyImageView) findViewById(R.id.ti_gridview_fourblock_ayout_pic2);
    }
    public void setImagePaths(ArrayList<String> urls){
        // Hiding first clears cells left over from a longer earlier list, because the show methods
        // only ever make views visible. An empty list or one longer than nine matches no branch
        // and leaves the grid fully hidden; null also hides everything but keeps the previous
        // imagePaths.
        hideAllViews();
        if(urls!=null) {
            imagePaths = urls;
            if(urls.size()==1||urls.size()==2) {
                showFourBlock(urls);
            }
        else {
                showImageBlocks(urls);
            }
        }
    }

    private void hideAllViews() {
        firstLayout.setVisibility(View.GONE);
        firstPic1.setVisibility(View.GONE);
        firstPic2.setVisibility(View.GONE);
        firstPic3.setVisibility(View.GONE);
        secondLayout.setVisibility(View.GONE);
        secondPic1.setVisibility(View.GONE);
        secondPic2.setVisibility(View.GONE);
        secondPic3.setVisibility(View.GONE);
        thirdLayout.setVisibility(View.GONE);
        thirdPic1.setVisibility(View.GONE);
        thirdPic2.setVisibility(View.GONE);
        thirdPic3.setVisibility(View.GONE);
        fourLayout.setVisibility(View.GONE);
        fourPic1.setVisibility(View.GONE);
        fourPic2.setVisibility(View.GONE);
    }
    /**
     * For a single image only the first cell is made visible, and the second stays hidden from
     * hideAllViews.
     */
    private void showFourBlock(ArrayList<String> urls){
        fourLayout.setVisibility(VISIBLE);
        if(urls.size() == 1){
            loadImage(fourPic1,urls.get(0));
        }else {
            loadImage(fourPic1,urls.get(0));
            loadImage(fourPic2,urls.get(1));
        }
    }
    /**
     * Four images use a 2+2 arrangement rather than 3+1, so the third cell of both rows stays
     * hidden; otherwise rows fill left to right in threes, e.g. seven images give rows of 3, 3 and
     * 1.
     */
    private void showImageBlocks(ArrayList<String> urls){
        if(urls.size()==3){
            showFirstBlock(urls.get(0),urls.get(1),urls.get(2));
        } else if(urls.size()==4){
            showFirstBlock(urls.get(0),urls.get(1),null);
            showSecondBlock(urls.get(2),urls.get(3),null);
        } else if(urls.size()==5){
            showFirstBlock(urls.get(0),urls.get(1),urls.get(2));
            showSecondBlock(urls.get(3),urls.get(4),null);
        }else if(urls.size()==6){
            showFirstBlock(urls.get(0),urls.get(1),urls.get(2));
            showSecondBlock(urls.get(3),urls.get(4),urls.get(5));
        }else if(urls.size()==7){
            showFirstBlock(urls.get(0),urls.get(1),urls.get(2));
            showSecondBlock(urls.get(3),urls.get(4),urls.get(5));
            showThirdBlock(urls.get(6),null,null);
        }else if(urls.size() == 8){
            showFirstBlock(urls.get(0),urls.get(1),urls.get(2));
            showSecondBlock(urls.get(3),urls.get(4),urls.get(5));
            showThirdBlock(urls.get(6),urls.get(7),null);
        }else if(urls.size() == 9){
            showFirstBlock(urls.get(0),urls.get(1),urls.get(2));
            showSecondBlock(urls.get(3),urls.get(4),urls.get(5));
            showThirdBlock(urls.get(6),urls.get(7),urls.get(8));
        }
    }
    /**
     * A null argument leaves that cell hidden, which is how partial rows are drawn; the row
     * container itself is always made visible.
     */
    private void showFirstBlock(String pic1,String pic2,String pic3){
        firstLayout.setVisibility(VISIBLE);
        if(pic1!=null){
            loadImage(firstPic1,pic1);
        }
        if(pic2!=null){
            loadImage(firstPic2,pic2);
        }
        if(pic3!=null){
            loadImage(firstPic3,pic3);
        }
    }
    private void showSecondBlock(String pic1,String pic2,String pic3){
        secondLayout.setVisibility(VISIBLE);
        if(pic1!=null){
            loadImage(secondPic1,pic1);
        }
        if(pic2!=null){
            loadImage(secondPic2,pic2);
        }
        if(pic3!=null){
            loadImage(secondPic3,pic3);
        }
    }
    private void showThirdBlock(String pic1,String pic2,String pic3){
        thirdLayout.setVisibility(VISIBLE);
        if(pic1!=null){
            loadImage(thirdPic1,pic1);
        }
        if(pic2!=null){
            loadImage(thirdPic2,pic2);
        }
        if(pic3!=null){
            loadImage(thirdPic3,pic3);
        }
    }

    /**
     * The thumbnail base URL is prefixed only for display; the click handler keeps the bare path
     * so indexOfUrl can match it against the entries in imagePaths.
     */
    private void loadImage(MyImageView imageView, final String url) {

        imageView.setVisibility(VISIBLE);
        final ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(Consts.PREFIX_IMAGES_THUMB_URL + url, imageView, Consts.THUMB_IMGOPTION);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is looked up at tap time, so it reflects whatever imagePaths holds
                // when the cell is tapped.
                openPager(indexOfUrl(url));
            }
        });
        imageView.setOnLongClickListener(TiSocialGridView.this);
    }

    /**
     * Starts the pager from the view's context, sending the whole path list and the tapped index
     * as extras.
     */
    private void openPager(final int position) {
        final Intent i = new Intent(getContext(), ImagePagerActivity.class);
        i.putExtra("_url_list", imagePaths);
        i.putExtra("position", position);
        getContext().startActivity(i);
    }
    /**
     * Returns the first matching index, so duplicate paths all open at the earliest copy, and a
     * path that is not found falls back to 0. Example: with [a, b, a], tapping the third cell
     * finds "a" at index 0 and opens the pager there.
     */
    private int indexOfUrl(String url){
        int position = 0;
        for(int i=0;i<imagePaths.size();i++){
            if(imagePaths.get(i).equals(url)){
                position = i;
                break;
            }
        }
        return position;
    }
    /**
     * Calls the grid's own performLongClick, so a long press on any cell triggers the long-click
     * listener set on the grid; returning true marks the cell's event as handled.
     */
    @Override
    public boolean onLongClick(View v) {
        performLongClick();
        return true;
    }
}
