/*
 * Wraps a platform ProgressDialog and adds a timer that closes it on its own. show() displays the
 * dialog and posts a delayed task on a Handler. dismiss() hides the dialog and removes that task.
 * The task calls dismiss() only if the dialog is still up. The delay is read when show() schedules
 * the task, so setDelayMillis affects only later shows.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class TiProgressDialog
{
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Auto-dismiss delay in milliseconds, 60000 by default, which is one minute.
     */
    private int delayMillis=60000;
    private Handler handler;
    private Runnable autoDismissTask =new Runnable() {
        @Override
        public void run() {
            if(isShowing())
            {
                dismiss();
            }
        }
    };
    public TiProgressDialog(Context context,String msg)
    {
        this.context=context;
        // A Handler built with no Looper binds to the calling thread's looper, so the constructor
        // must run on a thread that has one, normally the UI thread, and the timeout task runs
        // there too.
        handler=new Handler();

        progressDialog=new ProgressDialog(this.context);
        progressDialog.setMessage(msg);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
    }
    public void setCanceledOnTouchOutside(boolean b)
    {
        progressDialog.setCanceledOnTouchOutside(b);
    }

    public void setCancelable(boolean b)
    {
        progressDialog.setCancelable(b);
    }
    public void show()
    {
        if(progressDialog != null && !progressDialog.isShowing())
        {
            progressDialog.show();
            // A back-key cancel closes the dialog without going through dismiss(), so an earlier
            // timer can still be pending; removing it first gives the new show a full delay.
            handler.removeCallbacks(autoDismissTask);
            scheduleAutoDismiss();
        }
    }
    public void dismiss()
    {
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            handler.removeCallbacks(autoDismissTask);
        }
    }

    public boolean isShowing()
    {
        return progressDialog.isShowing();
    }

    private void scheduleAutoDismiss() {
        handler.postDelayed(autoDismissTask, delayMillis);
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }
    public void cancelAutoDismiss() {
        handler.removeCallbacks(autoDismissTask);
    }
}
