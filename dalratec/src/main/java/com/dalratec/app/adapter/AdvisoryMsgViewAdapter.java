/*
 * Binds chat messages to list rows, picking a left or right layout by message direction and
 * drawing each row as a voice clip, an image or text by message type. For a non-null context
 * getInstance hands out one shared adapter until destroy clears it. The list view and context are
 * static, so download and click callbacks can find rows again by their tags. Voice rows play
 * through one MediaPlayer, with a CountDownTimer animating the play icon for the clip's length and
 * a proximity listener switching the audio mode. Image rows show a local file or download it and
 * then refresh the shared adapter. Text rows may carry a bracketed product token that, when
 * tapped, hands a product URL to the application and finishes the activity.
 */
package com.dalratec.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.DateUtil;
import com.dalratec.app.common.ImageUtil;
import com.dalratec.app.common.thread.ImageDownloader;
import com.dalratec.app.common.thread.OnImageDownload;
import com.dalratec.app.common.ui.ImageActivity;
import com.dalratec.app.entity.ChatMsgEntity;
import com.dalratec.app.global.GlobalApplication;
import com.dalratec.app.global.ServicesAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdvisoryMsgViewAdapter extends BaseAdapter {

	/**
	 * Static, so every instance shares it; set through setListView. The download callback and the
	 * voice click both look rows up in it by tag, so it must be set before either runs.
	 */
	private static ListView listView;

	/**
	 * Instance returned by getInstance for a non-null context; cleared by destroy.
	 */
	private static AdvisoryMsgViewAdapter singleton = null;

	/**
	 * Fourth field of the last tapped product token; 1 selects the enterprise web view type,
	 * anything else the personal one.
	 */
	private int type = 1;
	private boolean isPlay;

	/**
	 * A null context yields a fresh, unshared adapter from the private constructor, with an empty
	 * list and no inflater or system services. Otherwise the shared instance is built on the first
	 * call with an empty list; later calls return it and ignore their context.
	 */
	public static synchronized AdvisoryMsgViewAdapter getInstance(Context context) {
		AdvisoryMsgViewAdapter adapter;
		if (context == null) {
			adapter = new AdvisoryMsgViewAdapter();
		} else {
			if (singleton == null) {
				singleton = new AdvisoryMsgViewAdapter(context, new ArrayList<ChatMsgEntity>());
			}
			adapter = singleton;
		}
		return adapter;
	}
	
	public static void destroy(){
		if (singleton != null) {
			// Releases the shared player, so a later getInstance builds a new instance with a new
			// MediaPlayer.
			singleton.mMediaPlayer.release();
		}
		singleton = null;
	}
	

	public ListView getListView() {
		return listView;
	}

	public static void setListView(ListView cListView) {
		listView = cListView;
	}

	/**
	 * Static, so each call to the public constructor replaces it for all instances.
	 */
	private static Context ctx;
	private List<ChatMsgEntity> coll;
	private LayoutInflater mInflater;
	private ImageDownloader mDownloader;
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private GlobalApplication application;
	// 音频相关的
	private AudioManager audioManager;
	private SensorManager sensorManager;
	private float fProximiny;
	private Sensor mProximiny;
	private SensorEventListener sensorEventListener;
	private PowerManager localPowerManager;
	private PowerManager.WakeLock localWakeLock;
	
	private PlayAction playAction;
	/**
	 * Index of the next play-icon frame, 0 to 2; kept on the adapter, so a new clip's animation
	 * continues from the last one's frame.
	 */
	private int playActionCount;
	/**
	 * Static path of the last clip started; playMusic compares against it to tell a tap on the
	 * playing clip from a tap on another.
	 */
	private static String playingName;
	
	public List<ChatMsgEntity> getColl() {
		return coll;
	}

	public void setColl(List<ChatMsgEntity> coll) {
		this.coll = coll;
	}

	private AdvisoryMsgViewAdapter() {
		coll = new ArrayList<ChatMsgEntity>();
	}

	public AdvisoryMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.mProximiny = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		this.localPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this.localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Values 0 and 1 match getViewTypeCount, so a recycled row is only reused for a message on the
	 * same side.
	 */
	public int getItemViewType(int position) {
		ChatMsgEntity entity = coll.get(position);

		if (entity.isComMeg()) {
			return IMsgViewType.IMVT_COM_MSG;
		} else {
			return IMsgViewType.IMVT_TO_MSG;
		}
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Static and reassigned on each getView call; each row keeps its own holder in its tag.
	 */
	public static ViewHolder viewHolder = null;

	public View getView(int position, View convertView, ViewGroup parent) {
		// With an empty list the given convertView goes back unchanged.
		if (coll != null && coll.size() > 0) {
			final ChatMsgEntity entity = coll.get(position);
			boolean isComMsg = entity.isComMeg();
			if (convertView == null) {
				viewHolder = new ViewHolder();
				if (isComMsg) {
					convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
					viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime_left);
					viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent_left);
					viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time_left);
					viewHolder.ivUserhead = (ImageView) convertView.findViewById(R.id.iv_userhead_left);
				} else {
					convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
					viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime_right);
					viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent_right);
					viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time_right);
					viewHolder.ivUserhead = (ImageView) convertView.findViewById(R.id.iv_userhead_right);
				}

				viewHolder.isComMsg = isComMsg;
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tvSendTime.setText(DateUtil.getChatTime(entity.getDate()));
			if (entity.getMsgType() == 1) {
				// getTime must hold an integer string of seconds, or valueOf throws. The bubble is
				// padded with one space per second, capped at 40: a 12-second clip gets 12 spaces,
				// a 55-second clip 40.
				int time = Integer.valueOf(entity.getTime());
				StringBuilder stringBuilder = new StringBuilder();
				if (time > 40) {
					time = 40;
				}
				for (int i = 0; i < time; i++) {
					stringBuilder.append(" ");
				}
				viewHolder.tvContent.setText(stringBuilder.toString());
				viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
				viewHolder.tvTime.setText(entity.getTime() + "\"");
				// The clip path as tag lets the click handler find this text view again in
				// listView.
				viewHolder.tvContent.setTag(entity.getText());
			} else if (entity.getMsgType() == 2) {
				viewHolder.tvContent.setText("");
				if (mDownloader == null) {
					mDownloader = new ImageDownloader();
				}
				// The URL doubles as the tag, which the download callback uses to find the row
				// that still shows this message.
				final String url = ServicesAPI.SERVER_URL + "/ichat/file/" + entity.getFileDir() + "?fname=" + entity.getFileName();
				viewHolder.tvContent.setTag(url);
				
				// getText holds the local image path; an existing file is decoded and scaled at
				// once, otherwise the download is started with that path.
				File file = new File(entity.getText());
				if(file.exists()){
					Bitmap imageBitmap = BitmapFactory.decodeFile(entity.getText());
					if (imageBitmap != null) {
						imageBitmap = ImageUtil.zoomBitmap(imageBitmap, ImageUtil.getWidth(imageBitmap.getWidth()), ImageUtil.getHeight(imageBitmap.getHeight()));
					}
					if (imageBitmap == null) {
						entity.setSmallDrawable(null);
					}else{
						entity.setSmallDrawable(new BitmapDrawable(ctx.getResources(), imageBitmap));
					}
					viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, entity.getSmallDrawable(), null);
				}else{
					mDownloader.imageDownload(url, viewHolder.tvContent, entity.getText(), ctx, new OnImageDownload() {
						public void onDownloadSucc(Bitmap bitmap, String c_url, TextView textView, String path) {
							// The row may have been recycled for another message since the
							// request, so the view is looked up again by URL; null means it is off
							// screen and nothing is drawn.
							TextView cTextView = (TextView) listView.findViewWithTag(c_url);
							if (cTextView != null) {
								// Draws from the file at path rather than from the bitmap
								// argument, scaled as in the local case.
								Bitmap imageBitmap = BitmapFactory.decodeFile(path);
								if (imageBitmap != null) {
									imageBitmap = ImageUtil.zoomBitmap(imageBitmap, ImageUtil.getWidth(imageBitmap.getWidth()), ImageUtil.getHeight(imageBitmap.getHeight()));
								}
								if (imageBitmap == null) {
									entity.setSmallDrawable(null);
								} else {
									entity.setSmallDrawable(new BitmapDrawable(ctx.getResources(), imageBitmap));
								}
								cTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, entity.getSmallDrawable(), null);
							}

							// A null bitmap marks a failed download and shows the bad-picture
							// drawable.
							if (bitmap == null && cTextView != null) {
								cTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ctx.getResources().getDrawable(R.drawable.friends_sends_pictures_bad), null);
							}
							// Refreshes the shared instance, not necessarily this adapter; only after
							// a download, since binding a row whose file is missing downloads it again.
							if (bitmap != null) {
								getInstance(ctx).notifyDataSetChanged();
							}
						}
					});

					viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, ctx.getResources().getDrawable(R.drawable.friends_sends_pictures_no), null);
				}
				
				
				viewHolder.tvTime.setText("");
			} else {
				String content = entity.getText();
				// Looks for a token such as "see [x,42:7:Shoes:1]": "[" after the first character,
				// "]" after it, and a ":" somewhere. With three or more colon-separated parts the
				// token is replaced by the third, giving "see Shoes--点击查看".
				if (content.indexOf("[") > 0 && content.indexOf("]") > content.indexOf("[") && content.indexOf(":") > 0) {
					String oldVal = content.substring(content.indexOf("["), content.indexOf("]") + 1);
					String[] contents = content.substring(content.indexOf("[") + 1, entity.getText().indexOf("]")).split(":");
					if (contents.length > 2) {
						content = content.replace(oldVal, contents[2]) + "--点击查看";
					}
				}
				viewHolder.tvContent.setText(Html.fromHtml(content));
				viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				viewHolder.tvTime.setText("");
			}

			viewHolder.ivUserhead.setImageBitmap(entity.getHead());
			viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (entity.getMsgType() == 1) {
						// Finds the clip's text view by its path tag, resets its icon to the last
						// frame, and plays the clip for its stated length.
						final TextView textView = (TextView) listView.findViewWithTag(entity.getText());
						textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
						playMusic(textView, entity.getText(), Integer.valueOf(entity.getTime()));
					} else if (entity.getMsgType() == 2) {
						if (entity.getText() != null) {
							openImage(entity.getText());
						}
					} else {
						if (entity.getText().indexOf("[") > 0 && entity.getText().indexOf("]") > entity.getText().indexOf("[") && entity.getText().indexOf(":") > 0) {
							String content = entity.getText();
							String oldVal = content.substring(content.indexOf("["), content.indexOf("]") + 1);
							String[] contents = content.substring(content.indexOf("[") + 1, entity.getText().indexOf("]")).split(":");
							// Needs four parts and a comma in the first; for the token above the
							// URL ends in "/p/product_details/42?sc=7" and type is 1.
							if (contents.length < 4 || contents[0].split(",").length < 2) {
								return;
							}
							content = content.replace(oldVal, contents[2]);
							String url = ServicesAPI.SERVER_URL + "/p/product_details/" + contents[0].split(",")[1] + "?sc=" + contents[1];
							
							try {
								// A non-numeric fourth part ends the click with nothing stored.
								type = Integer.valueOf(contents[3]);
							} catch (NumberFormatException e) {
								return;
							}
							application = (GlobalApplication) ctx.getApplicationContext();
							if (type == 1) {
								application.setWebViewType("ENTERPRISE_ACTIVITY");
							} else {
								application.setWebViewType("PERSON_ACTIVITY");
							}
							// The URL and view type go to the application object, then ctx is
							// finished as an Activity, so ctx must be one.
							application.setWebViewURL(url);
							((Activity) ctx).finish();
						}
						
					}
				}
			});
		}
		return convertView;
	}
	
	private void openImage(String path) {
		Intent intent = new Intent(ctx, ImageActivity.class);// 跳转
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 以新任务启动
		intent.putExtra("path", path);
		ctx.startActivity(intent);
	}
	
	/**
	 * Tapping the clip that is playing stops it; tapping another clip, or any clip while nothing
	 * plays, resets the player and starts that file.
	 */
	private void playMusic(final TextView textView, String name, int time) {
		// The last clip's listener and audio mode go first, as its countdown may be cancelled
		// below and then never reaches onFinish.
		this.sensorManager.unregisterListener(sensorEventListener);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		this.sensorEventListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
            @Override
            public void onSensorChanged(SensorEvent event) {
                // A reading equal to the sensor's maximum range means nothing is near, so audio
                // stays in normal mode; anything closer switches to in-call mode.
                fProximiny = event.values[0];
                if (fProximiny == mProximiny.getMaximumRange()) {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                } else {
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                }
            
            }
	     };
	     // The old countdown is cancelled first, since only this field can reach it.
	     if(playAction != null)playAction.cancel();
	     // Ticks every 500 ms over the clip length: a 12-second clip runs 12000 ms, about 24
	     // ticks, cycling the icon through its three frames.
	     playAction = new PlayAction(textView,time * 1000, 500);
		try {
			if (mMediaPlayer.isPlaying()) {
				playAction.cancel();
				mMediaPlayer.stop();
				// Same path as the playing clip: it stays stopped, which turns a second tap into a
				// stop.
				if (!name.equals(playingName)) {
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(name);
					mMediaPlayer.prepare();
					// The proximity listener is registered only while a clip plays; onFinish
					// removes it.
					this.sensorManager.registerListener(sensorEventListener, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);
					mMediaPlayer.start();
					isPlay = true;
					playAction.start();
					playingName = name;
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						public void onCompletion(MediaPlayer mp) {
							isPlay = false;
							textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
						}
					});
				}
			} else {
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(name);
				mMediaPlayer.prepare();
				this.sensorManager.registerListener(sensorEventListener, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);
				mMediaPlayer.start();
				isPlay = true;
				playAction.start();
				playingName = name;
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					public void onCompletion(MediaPlayer mp) {
						isPlay = false;
						textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
					}
				});
			}
		} catch (Exception e) { 
			// Failures in reset, setDataSource, prepare or start are reported through CommonTools
			// rather than thrown to the click handler.
			CommonTools.sendException(e,null, true);
		}
	}
	/**
	 * Drives the play-icon animation for one clip and restores normal audio when the clip's time
	 * runs out.
	 */
	class PlayAction extends CountDownTimer{
		
		private View v ;  
		
		/** 
	     *  
	     * @param millisInFuture 需要倒计时的时间 
	     * @param countDownInterval 用于接收时间和回调的时间间隔 
	     */  
		public PlayAction(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		public PlayAction(View view,long millisInFuture, long countDownInterval){
			super(millisInFuture, countDownInterval);
			this.v = view;
		}
		@Override
		public void onTick(long millisUntilFinished) {
			final TextView tv = (TextView)v;
			switch(playActionCount){
            case 0: 
            	tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_1, 0);
            	playActionCount = 1; break;
            case 1: 
            	tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_2, 0);
            	playActionCount = 2; break;
            case 2: 
            	tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
            	playActionCount = 0; break;
            default: break;
            }
		}
		@Override
		public void onFinish() {
			final TextView tv = (TextView)v;
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
			// The proximity listener registered in playMusic is removed when the countdown runs
			// out, and the audio goes back to the speaker.
			sensorManager.unregisterListener(sensorEventListener);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
 
		
		}
	
	

	/**
	 * One per inflated row, kept as its tag; isComMsg records which side's layout it was built
	 * from.
	 */
	public class ViewHolder {
		public ImageView ivUserhead;
		public TextView tvContent;
		public TextView tvTime;
		public TextView tvSendTime;

		public boolean isComMsg = true;
	}

	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}
}
