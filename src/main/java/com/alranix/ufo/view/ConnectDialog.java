/*
 * Builds a title-less dialog with a title text and two clickable text views whose click handlers
 * come from the caller. The constructor is private, so instances come only from create, which sets
 * the title, attaches both listeners and shows the dialog before returning it. createFromResource
 * resolves a string resource and hands it to create. Touching outside the dialog does not close
 * it.
 */
package com.alranix.ufo.view;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.apextoyscn.racedrone.R;

public class ConnectDialog extends Dialog {

  private TextView titleView;
  private TextView wifiButton;
  private TextView playButton;

  private ConnectDialog(Context context) {
    super(context);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.conndlg);
    setCanceledOnTouchOutside(false);
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    // Both ratios reduce to one half, so the window takes half the screen each way: on a 1920x1080
    // display it becomes 960x540, and integer division drops any remainder.
    lp.width = 480 * metrics.widthPixels / 960;
    lp.height = 320 * metrics.heightPixels / 640;
    getWindow().setAttributes(lp);
    titleView = (TextView) findViewById(R.id.tv_title_connect_dialog);
    wifiButton = (TextView) findViewById(R.id.tv_goto_wifi_dialog);
    playButton = (TextView) findViewById(R.id.tv_goto_play_dialog);

  }

  public static ConnectDialog createFromResource(final Context context, int resourceId,
      View.OnClickListener wifiListener, View.OnClickListener playListener) {
    return create(context, context.getString(resourceId), wifiListener, playListener);
  }

  public static ConnectDialog create(final Context context, String text,
      View.OnClickListener wifiListener, View.OnClickListener playListener) {
    ConnectDialog dialog = new ConnectDialog(context);
    dialog.setTitleText(text);
    dialog.setButtonListeners(wifiListener, playListener);
    dialog.show();
    return dialog;
  }

  public void setButtonListeners(View.OnClickListener wifiListener, View.OnClickListener playListener) {
    wifiButton.setOnClickListener(wifiListener);
    playButton.setOnClickListener(playListener);
  }

  public void setTitleText(String text) {
    titleView.setText(text);
  }

}
