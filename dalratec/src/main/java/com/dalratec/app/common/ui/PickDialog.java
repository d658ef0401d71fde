/*
 * Notice dialog showing a title, a message and an optional cancel control tied to a worker thread.
 * When isClose is true, the cancel button, an outside tap or the back key clears the isContinue
 * flag and interrupts the supplied thread. Callers can read that flag through isContinue() to
 * learn the user cancelled. When isClose is false, the cancel button is hidden and no cancel
 * listener is installed.
 */
package com.dalratec.app.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalratec.app.R;

/**
 * 提示等待框
 */
public class PickDialog extends Dialog {
    // 定义上下文
    private Context context;
    private String title;
    private String message;
    /**
     * May be null when the four-argument constructor is used; then cancelling only closes the
     * dialog.
     */
    private Thread thread;
    /**
     * Decides whether the cancel button shows and whether cancelling reaches the thread.
     */
    private boolean isClose;
    
    //判断线程是否继续
    private boolean isContinue;


    public PickDialog(Context context, String title, String message,
            boolean isClose) {
        super(context, R.style.blend_theme_dialog);
        this.context = context;
        this.title = title;
        this.message = message;
        this.isClose = isClose;
    }

    public PickDialog(Context context, String title, String message,
                      boolean isClose, Thread thread) {
        super(context, R.style.blend_theme_dialog);
        this.context = context;
        this.title = title;
        this.message = message;
        this.thread = thread;
        this.isClose = isClose;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set to true when the dialog is first created, before any cancel path can clear it.
        setContinue(true);
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.blend_dialog_preview_layout, null);

        // 标题
        TextView titleTv = (TextView) dialogLayout
                .findViewById(R.id.blend_dialog_title);
        // 消息
        TextView mssageTv = (TextView) dialogLayout
                .findViewById(R.id.blend_dialog_msg_tv);
        // 取消按钮
        TextView cancleTv = (TextView) dialogLayout
                .findViewById(R.id.blend_dialog_cancle_btn);
        titleTv.setText(title);
        mssageTv.setText(message);
        cancleTv.setText("取消");

        // In this branch no cancel listener is installed, so a back-key cancel closes the dialog
        // without touching the thread.
        if (isClose == false) {
            cancleTv.setVisibility(View.GONE);
        } else {
            // 点击外部的时候隐藏掉
            this.setCanceledOnTouchOutside(true);
            // Covers outside taps and the back key; the cancel button below handles the same stop
            // steps itself.
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isClose) {
                        PickDialog.this.dismiss();
                    }
                    // 停止线程
                    if (thread != null) {
                        setContinue(false);
                        thread.interrupt();
                    }
                }
            });
        }
        cancleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isClose is false the button is GONE, so in practice this listener runs only
                // with isClose true.
                if (isClose) {
                    PickDialog.this.dismiss();
                }
                // 关闭线程
                if (thread != null) {

                    // The flag is cleared before the interrupt, so the thread already sees false
                    // when it wakes.
                    setContinue(false);
                    thread.interrupt();
                }
            }
        });

        setContentView(dialogLayout);
    }

    /**
     * Becomes false after any cancel path with a thread present and stays false until the dialog
     * is created again.
     */
    public boolean isContinue() {
		return isContinue;
	}

	public void setContinue(boolean isContinue) {
		this.isContinue = isContinue;
	}


}
