/*
 * A five-star rating control inflated from the commentstar layout. Tapping star n selects stars 0
 * through n and stores n as the level; -1 means nothing has been chosen yet. Once
 * setUnTouchable(true) is called, star taps leave the level alone and fire this layout's own click
 * handling instead.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.alvolia.meetyou.R;

public class CommentStar extends RelativeLayout implements View.OnClickListener {
	private ImageView star0;
	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	private ImageView star4;
	/**
	 * Array positions match levels 0–4, so setCommentLevel can select stars by index.
	 */
	private View[] stars;
	private int commentLevel;
	private boolean untouchable;

	public CommentStar(Context context) {
		super(context);
		initViews();
	}

	public CommentStar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public CommentStar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.commentstar, this,
				true);

		star0 = (ImageView) findViewById(R.id.commentstar0_img);
		star1 = (ImageView) findViewById(R.id.commentstar1_img);
		star2 = (ImageView) findViewById(R.id.commentstar2_img);
		star3 = (ImageView) findViewById(R.id.commentstar3_img);
		star4 = (ImageView) findViewById(R.id.commentstar4_img);

		star0.setSelected(false);
		star1.setSelected(false);
		star2.setSelected(false);
		star3.setSelected(false);
		star4.setSelected(false);

		star0.setOnClickListener(this);
		star1.setOnClickListener(this);
		star2.setOnClickListener(this);
		star3.setOnClickListener(this);
		star4.setOnClickListener(this);

		stars = new View[5];
		stars[0] = star0;
		stars[1] = star1;
		stars[2] = star2;
		stars[3] = star3;
		stars[4] = star4;
		// -1 until the first tap or setCommentLevel call.
		commentLevel = -1;
	}

	@Override
	public void onClick(View v) {
		if (!untouchable) {
			switch (v.getId()) {
			case R.id.commentstar0_img:
				setCommentLevel(0);
				break;
			case R.id.commentstar1_img:
				setCommentLevel(1);
				break;
			case R.id.commentstar2_img:
				setCommentLevel(2);
				break;
			case R.id.commentstar3_img:
				setCommentLevel(3);
				break;
			case R.id.commentstar4_img:
				setCommentLevel(4);
				break;
			}
		}else {
			// Forwards the tap to any click listener set on this layout, leaving the stars
			// unchanged.
			performClick();
		}
	}

	public void setUnTouchable(boolean bool) {
		this.untouchable = bool;
	}

	/**
	 * num is not range-checked. For example, 2 selects stars 0–2 and -1 clears all. Any value
	 * above 4 selects all five but is stored as given.
	 */
	public void setCommentLevel(int num) {
		for (int i = 0; i <= 4; i++) {
			if (i <= num) {
				stars[i].setSelected(true);
			} else {
				stars[i].setSelected(false);
			}
		}
		commentLevel = num;
	}

	public int getCommentLevel() {
		return commentLevel;
	}
}
