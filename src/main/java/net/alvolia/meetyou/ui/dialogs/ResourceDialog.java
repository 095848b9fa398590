/*
 * Shows a full-width, dimmed dialog anchored to the bottom with the details of one TiObjResource
 * under a given title. The details are service area, service type, charge mode, description, and
 * the resource's images in a grid. The constructor sets up the window through init. onCreate then
 * loads the details layout and fills the views, and the cancel button dismisses the dialog.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.ui.adapters.MyInformationResourceDetailsAdapter;
import net.alvolia.meetyou.ui.controls.MyGridView;

public class ResourceDialog extends AlertDialog {

	private String title;
	private TiObjResource resource;

	public ResourceDialog(Context context, TiObjResource resource,String title) {
		super(context, R.style.TiDialogGlobal);
		this.resource = resource;
        this.title=title;

		init();
	}

	/**
	 * requestFeature has to come before any content is set on the window, because Android rejects
	 * feature requests after content is added, so it runs first here.
	 */
	private void init() {
		Window window = this.getWindow();

		window.requestFeature(Window.FEATURE_NO_TITLE);// (可选)设置无标题样式

		// 设置窗口里的内容
		setContentView(R.layout.dialog_popupwindow_add);

		// Clearing the decor padding lets the MATCH_PARENT width reach both screen edges, and the
		// bottom gravity with the animation style gives a bottom-sheet look.
		window.getDecorView().setPadding(0, 0, 0, 0);
		// 获得window窗口的属性
		WindowManager.LayoutParams lp = window.getAttributes();
		// 设置窗口的相关属性
		lp.windowAnimations = R.style.popwindow_anima; // 添加动画
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;

		lp.dimAmount = 0.6f;

		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This layout replaces the content set in init, and its view ids are the ones looked up
		// below.
		setContentView(R.layout.activity_my_information_resource_details);

		initFindView();
	}

	/**
	 * 初始化界面控件
	 */
	private void initFindView() {

		TextView tv_resource_details_name_content = (TextView) findViewById(R.id.tv_resource_details_name_content);
		TextView tv_resource_details_region_content = (TextView) findViewById(R.id.tv_resource_details_region_content);
		TextView tv_resource_details_way_content = (TextView) findViewById(R.id.tv_resource_details_way_content);
		TextView tv_resource_details_model_content = (TextView) findViewById(R.id.tv_resource_details_model_content);
		TextView tv_resource_details_description_content = (TextView) findViewById(R.id.tv_resource_details_description_content);

		MyGridView gv_addtext_pic = (MyGridView) findViewById(R.id.gv_addtext_pic);
		MyInformationResourceDetailsAdapter adapter = new MyInformationResourceDetailsAdapter();
		gv_addtext_pic.setAdapter(adapter);
		findViewById(R.id.btn_resource_details_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						closeDialog();

					}
				});
		// The title is always shown. The other fields and the image grid are filled only when
		// resource is non-null, so with a null resource the adapter gets no data.
		tv_resource_details_name_content.setText(title);
		if (resource != null) {
			tv_resource_details_region_content.setText(resource.svcArea);
			tv_resource_details_way_content.setText(resource.svcType);
			tv_resource_details_model_content.setText(resource.chargeMode);
			adapter.setDataToAdapter(resource.imageList);
			tv_resource_details_description_content
					.setText(resource.resDesc);
		}

	}

	/**
	 * Closing only dismisses the dialog, and nothing is sent back to the caller.
	 */
	private void closeDialog() {
		dismiss();
	}
}
