/*
 * Shows one image full-screen in a zoomable view: a local file is set straight from its URI, while
 * a remote image first shows its thumbnail and a progress dialog and then loads the full picture
 * over it. The creating code builds the fragment with newInstance and may then call setIsLocal or
 * setAvatar; onCreate reads these flags back from the arguments and onCreateView uses them to pick
 * the source and the URL prefixes. A single tap closes the host activity, and a long press offers
 * to save the displayed bitmap to the system gallery.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.dialogs.TiProgressDialog;
import net.alvolia.meetyou.utils.Consts;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 详细的图像显示界面，单击关闭，长按可保存图片。
 */
public class ImageDetailFragment extends Fragment {
    /**
     * Raw "url" argument: for local images it is parsed as a URI, for remote ones it is only the
     * suffix appended to a Consts prefix.
     */
    private String imageUrl;
    private PhotoView photoView;
    private ImageView thumbImage;
    /**
     * Both default to false and are restored from the arguments in onCreate, so they survive the
     * fragment being recreated by its pager.
     */
    private boolean isLocal, isAvatar;
    private TiProgressDialog progressDialog;
    /**
     * Caches full images in memory and on disk and decodes them as ARGB_8888, which uses four
     * bytes per pixel, to keep full quality when zoomed.
     */
    private DisplayImageOptions IMGOPTION;

    public static ImageDetailFragment newInstance(String imageUrl) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString("url", imageUrl);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current field values serve as defaults, so a flag set on the field before arguments
        // existed is not reset to false.
        imageUrl = getArguments() != null ? getArguments().getString("url") : null;
        if (getArguments() != null) {
            isLocal = getArguments().getBoolean("isLocal", isLocal);
            isAvatar = getArguments().getBoolean("isAvatar", isAvatar);
        }

        IMGOPTION = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        progressDialog = new TiProgressDialog(getContext(), "");
    }

    /**
     * Writes the flag into the arguments as well as the field, because onCreate reloads both flags
     * from the arguments and would otherwise drop a value set only on the field.
     */
    public void setIsLocal() {
        isLocal = true;
        if (getArguments() != null) {
            getArguments().putBoolean("isLocal", true);
        }
    }

    public void setAvatar() {
        isAvatar = true;
        if (getArguments() != null) {
            getArguments().putBoolean("isAvatar", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        photoView = (PhotoView) v.findViewById(R.id.fragment_imagedetail_img);
        thumbImage = (ImageView) v.findViewById(R.id.fragment_imagedetail_thumbimg);
        // Allows zooming up to five times the fitted size.
        photoView.setMaximumScale(5);

        // Local images skip the progress dialog and the listener, so the thumbnail view stays as
        // laid out.
        if (isLocal) {
            photoView.setImageURI(Uri.parse(imageUrl));
        } else {
            progressDialog.show();

            String picImgUrl;
            String thumbImgUrl;
            // Avatars and other images use different server prefixes, and each has a separate
            // thumbnail prefix, while the same suffix is shared by both URLs.
            if (isAvatar) {
                picImgUrl = Consts.PREFIX_AVATAR_IMAGE_URL + imageUrl;
                thumbImgUrl = Consts.PREFIX_AVATAR_THUMB_URL + imageUrl;
            } else {
                picImgUrl = Consts.PREFIX_IMAGES_IMAGE_URL + imageUrl;
                thumbImgUrl = Consts.PREFIX_IMAGES_THUMB_URL + imageUrl;
            }
            // The thumbnail is requested first so a small preview fills the screen while the full
            // image is still loading.
            ImageLoader.getInstance().displayImage(thumbImgUrl, thumbImage, Consts.THUMB_IMGOPTION);

            ImageLoader.getInstance().displayImage(picImgUrl, photoView, IMGOPTION, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure the thumbnail view shows the failure drawable and the photo view
                    // is hidden, so only the failure picture stays visible.
                    ImageLoader.getInstance().cancelDisplayTask(photoView);
                    thumbImage.setImageResource(R.drawable.huiyou_pic_notloadfail_nor);
                    progressDialog.dismiss();
                    photoView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Once the full image is in place the preview beneath it is hidden.
                    thumbImage.setVisibility(View.GONE);
                    progressDialog.dismiss();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // A cancelled load is handled exactly like a failure.
                    ImageLoader.getInstance().cancelDisplayTask(photoView);
                    thumbImage.setImageResource(R.drawable.huiyou_pic_notloadfail_nor);
                    progressDialog.dismiss();
                    photoView.setVisibility(View.GONE);
                }
            });
        }

        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // Any single tap on the image closes the whole activity, not just this page.
                ImageDetailFragment.this.getActivity().finish();
            }
        });

        photoView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(arg0.getContext());
                String[] operationArray = new String[]{"保存图片"};
                builder.setItems(operationArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The drawable is read at click time, so a remote image saved before its
                        // full version has loaded may give null and report a failed save.
                        BitmapDrawable bmpDrawable = (BitmapDrawable) photoView.getDrawable();
                        if (bmpDrawable != null) {
                            Bitmap bmp = bmpDrawable.getBitmap();
                            // insertImage returns the new content URI, or null when the image
                            // could not be stored, which decides which message is shown.
                            if (MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bmp, "", "") != null) {
                                HuiyouApplication.getInstance().shortToast("保存成功");
                            } else {
                                HuiyouApplication.getInstance().shortToast("保存失败");
                            }
                        } else {
                            HuiyouApplication.getInstance().shortToast("保存失败");
                        }

                    }
                });

                builder.create().show();
                // Returning false leaves the long press unconsumed after the dialog is shown.
                return false;
            }
        });

        return v;
    }

    /**
     * The dialog may still be showing if the load never finished, so it is closed here with the
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
