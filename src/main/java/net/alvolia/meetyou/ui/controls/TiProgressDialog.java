/*
 * Wraps a platform ProgressDialog that starts out cancellable by the back key but not by outside
 * touches. It closes itself 60 seconds after each show unless it is dismissed first.
 */
package net.alvolia.meetyou.ui.controls;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class TiProgressDialog {

    private ProgressDialog _dialog;
    private Context _context;
    private Handler _handler;

    public TiProgressDialog(Context context, String msg) {
        _context = context;
        _handler = new Handler();
        _dialog = new ProgressDialog(_context);
        _dialog.setMessage(msg);
        _dialog.setCanceledOnTouchOutside(false);
        _dialog.setCancelable(true);
    }

    public void setCanceledOnTouchOutside(boolean _canceledOnTouchOutside) {
        _dialog.setCanceledOnTouchOutside(_canceledOnTouchOutside);
    }

    public void setCancelable(boolean _cancelable) {
        _dialog.setCancelable(_cancelable);
    }

    /**
     * show and dismiss each do nothing when the dialog is already in the requested state; show
     * (re)starts the timeout and dismiss cancels it.
     */
    public void show() {
        if (_dialog != null && !_dialog.isShowing()) {
            _dialog.show();
            autoDismiss();
        }
    }

    public void dismiss() {
        if (_dialog != null && _dialog.isShowing()) {
            _dialog.dismiss();
            _handler.removeCallbacks(autoDismiss);
        }
    }

    /**
     * Removes any pending run first, so at most one 60000 ms timeout is queued on the handler of
     * the thread that built this object.
     */
    private void autoDismiss() {
        _handler.removeCallbacks(autoDismiss);
        _handler.postDelayed(autoDismiss, 60000);
    }

    private Runnable autoDismiss = new Runnable() {
        public void run() {
            dismiss();
        }
    };

}
