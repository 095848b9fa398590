/*
 * Handles deep links that open one social content item. Without a login it starts LauncherActivity
 * and closes. Otherwise, for an "sqplus" URI, it reads the content id from the first query value,
 * shows a progress dialog and asks SocialWorker for the content, retrying on null. On success it
 * opens the event or social content screen by content type and finishes; the destroyed flag and
 * onDestroy's cleanup stop posted work once the activity is gone.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.dialogs.TiProgressDialog;

public class SocialContentSchemeActivity extends AppCompatActivity{
    private long contentId;
    private TiProgressDialog progressDialog;
    private Handler handler;
    /**
     * Number of fetch attempts made so far.
     */
    private int count = 0;
    /**
     * Set in onDestroy and checked by every posted runnable before it acts.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_content_scheme);

        // On this path handler and progressDialog stay null, which the null checks in onDestroy
        // allow for.
        if(LoginInfo.getInstance() == null){
            this.startActivity(new Intent(this,LauncherActivity.class));
            this.finish();
        }else {
            handler = new Handler();

            progressDialog = new TiProgressDialog(this," ");

            if(this.getIntent().getScheme().equals("sqplus")){
                String url = this.getIntent().getDataString();
                try {
                    contentId = Long.valueOf(url.substring(url.indexOf("=") + 1).split("&")[0]);
                } catch (NumberFormatException e) {
                    contentId = 0;
                }
                // An id of 0 or below starts no request and shows no dialog.
                if(contentId > 0){
                    progressDialog.show();
                    requestContent();
                }
            }
        }
    }

    // retries up to 10 times, 500 ms apart, until the content is loaded
    private void requestContent(){
        // Pre-increment makes this attempts 1 to 10. After the tenth null result the dialog closes.
        if(++count <= 10){
            SocialWorker.getContent(contentId, new TiCallback() {
                @Override
                public void process(Object o) {
                    handleContent((TiSocialContent) o);
                }
                public void handleContent(final TiSocialContent content){
                    if(content != null){
                        // Posted to the handler so the dialog and navigation are handled on the
                        // main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(destroyed) return;
                                if(progressDialog != null && progressDialog.isShowing()){
                                    progressDialog.dismiss();
                                }
                                // Event content always opens with anonymous false; other content
                                // counts as anonymous when its sender id is negative.
                                if(content.contentType == TiSocialContent.EVENTTYPE){
                                    Intent i = new Intent(SocialContentSchemeActivity.this, EventMainContentActivity.class);
                                    i.putExtra("contentID",contentId);
                                    i.putExtra("anonymous",false);
                                    i.putExtra("CommentType",-1);
                                    SocialContentSchemeActivity.this.startActivity(i);
                                    SocialContentSchemeActivity.this.finish();
                                }else {
                                    Intent i = new Intent(SocialContentSchemeActivity.this, SocialMainContentActivity.class);
                                    i.putExtra("contentID",contentId);
                                    i.putExtra("anonymous", content.getFromId() < 0 ? true : false);
                                    i.putExtra("CommentType",-1);
                                    SocialContentSchemeActivity.this.startActivity(i);
                                    SocialContentSchemeActivity.this.finish();
                                }
                            }
                        });
                    }else{
                        // A null result schedules the next attempt 500 ms later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(destroyed) return;
                                requestContent();
                            }
                        },500);
                    }
                }
            });
        }else if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (handler != null) {
            // Removes pending retries and navigation; an answer that arrives later can still post,
            // which is why each runnable checks destroyed first.
            handler.removeCallbacksAndMessages(null);
        }

        // Dismissed here so the dialog does not outlive its activity.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
