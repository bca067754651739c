package com.zalrora.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalrora.ChatActivity;
import com.zalrora.ChatUserList;
import com.zalrora.OrderListingActivity;
import com.zalrora.R;

/**
 * One dialog at a time per instance: the loader or an alert. The dialog is built when shown, so
 * the instance can be made before the activity is created.
 */
public class customLoaderDialog {
    private Context context;
    private Dialog dialog;

    public customLoaderDialog(Context context) {
        this.context = context;
    }

    public void show() {
        open(LayoutInflater.from(context).inflate(R.layout.custom_loader, null));
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    // The OK button (btnOkPopup) calls the activity's MessageBoxClick, which hides this dialog.
    public void showAlert(String message) {
        showAlert(alertView(message));
    }

    public void showAlert(View view) {
        open(view);
    }

    /**
     * Shows a push message in the app. OK reloads the order list when it is on top (isCheck), and
     * for a chat message (type 7) opens that chat, or the chat list when objChat is empty.
     */
    public void showAlertNotification(String message, final boolean isCheck, Intent intent, final int notificationType, final String objChat) {
        View view = alertView(message);
        view.findViewById(R.id.btnOkPopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (isCheck) {
                    OrderListingActivity.callApiAfterNotification();
                }
                if (notificationType == 7) {
                    context.startActivity(objChat.length() > 0 ? new Intent(context, ChatActivity.class).putExtra("objChat", objChat)
                            : new Intent(context, ChatUserList.class));
                }
            }
        });
        open(view);
    }

    private View alertView(String message) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_alert, null);
        ((TextView) view.findViewById(R.id.txtMessageAlert)).setText(message);
        return view;
    }

    private void open(View view) {
        hide();
        dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialog.setContentView(view);
        dialog.show();
    }
}
