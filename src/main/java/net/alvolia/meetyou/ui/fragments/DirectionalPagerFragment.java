/*
 * Shows one page of a three-page start-up guide. The index set by setIndex picks the page image,
 * and only the third page shows a button. That button opens WechatLoginActivity and finishes the
 * hosting activity, so the guide is not left on the back stack. setIndex must be called before the
 * view is created because onCreateView reads the index once. The index lives only in a field, so a
 * fragment the system recreates starts at 0.
 */
package net.alvolia.meetyou.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.activities.WechatLoginActivity;

/**
 *导航fragment
 */
public class DirectionalPagerFragment extends Fragment
{
    /**
     * Stays 0 until setIndex is called.
     */
    private int pageIndex;
    @Nullable
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void setIndex(int index)
    {
        pageIndex=index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //根据不同的的下标生成不同的布局
        View view = inflater.inflate(R.layout.inflate_directional_pager,container,false);

        ImageView iv_directional_pager = (ImageView) view.findViewById(R.id.iv_directional_pager);
        Button btn_directional_pager = (Button) view.findViewById(R.id.btn_directional_pager);

        // Valid pages are 1 to 3; any other value, including the default 0, keeps the image and
        // button state defined in the layout.
        switch (pageIndex)
        {
            case 1:
                iv_directional_pager.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.startup_one));
                btn_directional_pager.setVisibility(View.GONE);
                break;
            case 2:
                iv_directional_pager.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.startup_two));
                btn_directional_pager.setVisibility(View.GONE);
                break;
            case 3:
                iv_directional_pager.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.startup_three));
                btn_directional_pager.setVisibility(View.VISIBLE);
                btn_directional_pager.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The host context is cast to Activity to finish it after launching login;
                        // a fragment's getContext() returns its host activity while attached.
                        Intent intent = new Intent(getContext(), WechatLoginActivity.class);
                        getContext().startActivity(intent);
                        ((Activity)getContext()).finish();
                    }
                });

                break;

        }

        return view;
    }
}
