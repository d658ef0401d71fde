/*
 * Popup menu dialog offering three actions: edit an appeal, view voucher files, or urge the
 * transaction. Each action starts its activity with the stored ids as extras and then dismisses
 * the dialog. Tapping the surrounding layout only dismisses it. With the one-argument constructor
 * the ids stay 0 and proName stays null, so those are the values sent as extras.
 */
package com.dalratec.app.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalratec.app.R;
import com.dalratec.app.activity.EditAppealActivity;
import com.dalratec.app.activity.FileManageActivity;
import com.dalratec.app.activity.UrgeTransactionActivity;

public class ChatTopDialog extends Dialog {
    //定义上下文
    private Context context;
    /**
     * These values are passed to the activities unchanged; only the edit-appeal action sends all
     * four, and the other two send only odid.
     */
    private int odid,pid,type;
    private String proName;
    public ChatTopDialog(Context context){
        super(context, R.style.blend_theme_dialog);
        this.context = context;
    }

    public ChatTopDialog(Context context, int odid, int pid,String proName,int type){
        super(context, R.style.blend_theme_dialog);
        this.context = context;
        this.odid=odid;
        this.pid=pid;
        this.proName=proName;
        this.type=type;
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //点击外部的时候隐藏掉
        this.setCanceledOnTouchOutside(true);

        // Back key also closes the menu; with touch-outside set above, every way out except the
        // three actions simply dismisses.
        this.setCancelable(true);

        // Inflated with a null parent, so the root view's XML layout params are not applied until
        // setContentView attaches it.
        RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.chat_top_right_dialog, null);

        //编辑申诉
        LinearLayout chatEditAppeal = (LinearLayout) dialogLayout.findViewById(R.id.chat_top_right_dialog_edit_appeal);
        //凭证文件
        LinearLayout chatFile = (LinearLayout) dialogLayout.findViewById(R.id.chat_top_right_dialog_file);
        //催促交易
        LinearLayout chatUrgeTransaction = (LinearLayout) dialogLayout.findViewById(R.id.chat_top_right_dialog_urge_transaction);
        //周围
        RelativeLayout chatTopLayout = (RelativeLayout) dialogLayout.findViewById(R.id.chat_top_layout);
        chatEditAppeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extras are read under the keys "pid", "odid", "proName" and "type", so the
                // receiving activity must use the same keys.
                Intent intent=new Intent(context, EditAppealActivity.class);
                intent.putExtra("pid",pid);
                intent.putExtra("odid",odid);
                intent.putExtra("proName",proName);
                intent.putExtra("type",type);
                context.startActivity(intent);
                // Dismissed after starting the activity so the menu does not remain over the chat
                // when the user returns.
                ChatTopDialog.this.dismiss();
            }
        });
        chatFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context, FileManageActivity.class);
                intent.putExtra("odid",odid);
                context.startActivity(intent);
                ChatTopDialog.this.dismiss();
            }
        });
        chatUrgeTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context, UrgeTransactionActivity.class);
                intent.putExtra("odid",odid);
                context.startActivity(intent);
                ChatTopDialog.this.dismiss();
            }
        });
        // This fires only for taps that no clickable child consumes, so the three action rows keep
        // their own handlers.
        chatTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatTopDialog.this.dismiss();
            }
        });
        setContentView(dialogLayout);
    }
}
