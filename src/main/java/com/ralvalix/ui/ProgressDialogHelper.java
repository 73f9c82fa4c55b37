/*
 * Keeps one progress dialog in static fields, tied to the Activity that showed it, until
 * dismissProgress lets both go. While it is held, showProgress reuses that dialog for the same
 * Activity and only updates its message. For a different Activity it dismisses the visible old
 * dialog and builds a new one that cannot be cancelled and has a transparent background. The show
 * call is posted to the Activity's UI thread.
 */
package com.ralvalix.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.ralvalix.util.ResourceUtil;

public class ProgressDialogHelper {
    private static Activity activity;
    private static Dialog progressDialog;
    public static void dismissProgress(){
        // The activity field is set only by showProgress, so this call does nothing if
        // showProgress has never been called.
        if (progressDialog!=null &&activity!=null){
            progressDialog.dismiss();
        }
        progressDialog = null;
        activity = null;
    }
    public static void showProgress(Activity act,String msg){
        if (progressDialog!=null && act!=activity && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if (progressDialog==null || act!=activity){
            activity=act;
            progressDialog = new Dialog(act, ResourceUtil.getStyle(act, "yy_progress_dialog"));
            progressDialog.setContentView(ResourceUtil.getLayout(act, "yyrh_dialog_progress"));
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            TextView title = progressDialog.findViewById(ResourceUtil.getId(act, "id_tv_loadingmsg"));
            title.setText(msg);

        }
        if (progressDialog!=null && act==activity){
            TextView title = progressDialog.findViewById(ResourceUtil.getId(act, "id_tv_loadingmsg"));
            title.setText(msg);
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressDialog.show();
            }
        });
    }
}
