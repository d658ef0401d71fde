/*
 * One shared list adapter for chat messages, filled by callers through getDatas(). Each row's
 * layout depends on whether the message was received or sent, and its message type picks one of
 * three views: text with emoticons, voice length, or image. Images come from a local file when it
 * exists, otherwise from an http URL through xUtils BitmapUtils; tapping a local image opens
 * ImageViewActivity with that path.
 */
package com.albedex.apps.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.albedex.apps.R;
import com.albedex.apps.activity.ImageViewActivity;
import com.albedex.apps.bean.ChatMessage;
import com.albedex.apps.bean.FaceDatas;
import com.albedex.apps.utils.ImageUtils;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息列表（咨询与订单聊天共用的单例）：文字、语音、图片消息，收到的在左，发出的在右
 */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * Created lazily under the class lock; since it keeps only the application context, the static
     * instance holds no activity.
     */
    private static ChatMessageAdapter instance;

    private final Context mContext;
    private final List<ChatMessage> mDatas = new ArrayList<ChatMessage>();
    private final BitmapUtils mBitmapUtils;

    private ChatMessageAdapter(Context context) {
        mContext = context.getApplicationContext();
        mBitmapUtils = new BitmapUtils(mContext);
        mBitmapUtils.configDefaultLoadingImage(R.mipmap.loading);
    }

    public static synchronized ChatMessageAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new ChatMessageAdapter(context);
        }
        return instance;
    }

    /**
     * Returns the live list itself; after changing it callers must call notifyDataSetChanged().
     */
    public List<ChatMessage> getDatas() {
        return mDatas;
    }

    /**
     * 离开聊天时清空消息
     */
    public void destroy() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two row types matching the two layouts, so ListView only recycles a received row for a
        // received item and a sent row for a sent one.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is the received layout and 1 the sent one; values must stay below getViewTypeCount().
        return getItem(position).isSource() ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * 只有语音消息响应列表点击（播放）
     */
    @Override
    public boolean isEnabled(int position) {
        // Type 1 is voice; text and image rows do not react to list item clicks.
        return getItem(position).getMessageType() == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMessage message = getItem(position);
        // A recycled convertView already has the right side, because getItemViewType keeps the two
        // layouts apart.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    message.isSource() ? R.layout.item_chat_left : R.layout.item_chat_right, parent, false);
        }
        TextView timeView = (TextView) convertView.findViewById(R.id.chat_time_tv);
        TextView contentView = (TextView) convertView.findViewById(R.id.chat_content_tv);
        View animView = convertView.findViewById(R.id.list_item_recorder_anim);
        TextView voiceView = (TextView) convertView.findViewById(R.id.chat_voice_tv);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.chat_image_iv);

        timeView.setText(message.getTimestamp());
        // A null timestamp hides the time line for this row.
        timeView.setVisibility(message.getTimestamp() == null ? View.GONE : View.VISIBLE);
        int type = message.getMessageType();
        // Every view's visibility is set again on each bind because a recycled row may last have
        // shown a different message type.
        contentView.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        animView.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        voiceView.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        imageView.setVisibility(type == 2 ? View.VISIBLE : View.GONE);

        if (type == 0) {
            // 表情文字转为图标
            contentView.setText(message.getContent() == null ? null
                    : FaceDatas.getSpannableStringByText(mContext, message.getContent().toString()));
        } else if (type == 1) {
            // Shown rounded to whole seconds, e.g. 2.6 becomes 3".
            voiceView.setText(Math.round(message.getSeconds()) + "\"");
        } else if (type == 2) {
            final String path = message.getFilePath();
            // A readable local file takes priority; it is decoded with
            // ImageUtils.getBitmapOption(4).
            if (path != null && new File(path).isFile()) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(path, ImageUtils.getBitmapOption(4)));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), ImageViewActivity.class);
                        intent.putExtra("file", path);
                        v.getContext().startActivity(intent);
                    }
                });
            } else {
                imageView.setImageResource(R.mipmap.loading_error);
                // Clears a listener left from a recycled row so a missing or remote image cannot
                // open another message's file.
                imageView.setOnClickListener(null);
                // Uses the path when set, else the content text, else an empty string; only values
                // starting with http are loaded, so a path to a missing file leaves the error
                // image shown.
                String url = path != null ? path : message.getContent() != null ? message.getContent().toString() : "";
                if (url.startsWith("http")) {
                    mBitmapUtils.display(imageView, url);
                }
            }
        }
        return convertView;
    }
}
