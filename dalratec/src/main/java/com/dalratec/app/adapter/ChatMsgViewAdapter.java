/*
 * Binds chat messages to list rows and plays voice clips. One shared adapter comes from
 * getInstance and is dropped by destroy. The hosting list is registered statically through
 * setListView, so download callbacks and click handlers can find rows by tag. getView picks a left
 * or right layout by whether the message is incoming, then fills the row as a voice clip (type 1),
 * an image (type 2) or text. Tapping a voice row calls playMusic, which drives the shared
 * MediaPlayer, a PlayAction countdown that animates the icon, and a proximity listener that
 * switches the audio mode.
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

/**
 * 消息列表项Adapter
 */
public class ChatMsgViewAdapter extends BaseAdapter {
		
	/**
	 * Shared instance, created by the first getInstance call with a non-null context and cleared
	 * by destroy.
	 */
	private static ChatMsgViewAdapter singleton;
	/**
	 * Rows are looked up here with findViewWithTag, so setListView must be called before an image
	 * download finishes or a voice row is tapped.
	 */
	private static ListView listView = null;
	/**
	 * Path of the clip started last; playMusic compares it so that tapping the clip that is
	 * playing stops it instead of restarting it.
	 */
	private static String playingName;
	private ImageDownloader mDownloader;
	private AudioManager audioManager;
	private PlayAction playAction;
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Read by the link click handler: 1 selects the enterprise web view type, and any other value
	 * selects the person type.
	 */
	private int type = 0;

	private SensorManager sensorManager;
	private Sensor mProximiny;
	/**
	 * Last proximity reading; a value equal to the sensor's maximum range means nothing is near.
	 */
	private float fProximiny;
	private PowerManager localPowerManager;
	private PowerManager.WakeLock localWakeLock;
	private SensorEventListener sensorEventListener;
	private GlobalApplication application;
	
	private boolean isPlay;
	/**
	 * Frame index from 0 to 2 of the play icon animation; it lives on the adapter, so it carries
	 * over from one PlayAction to the next.
	 */
	private int playActionCount;
	
	/**
	 * Set by the public constructor and used for resources, for starting activities and by
	 * getInstance inside the download callback.
	 */
	private static Context ctx;
	
	/**
	 * The context only matters on first creation; later calls return the existing singleton with
	 * its original context.
	 */
	public static synchronized ChatMsgViewAdapter getInstance(Context context) {
		
		if (context == null) {
			// without a context a throwaway, empty adapter is returned
			return new ChatMsgViewAdapter();
		} else {
			if (singleton == null) {
				singleton = new ChatMsgViewAdapter(context, new ArrayList<ChatMsgEntity>());
			}
		}
		
		return singleton;
	}
	
	/**
	 * Releasing the player and clearing the field makes the next getInstance build a fresh adapter
	 * with a new MediaPlayer.
	 */
	public static void destroy() {
		if (singleton != null) {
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
	
	private List<ChatMsgEntity> coll;
	private LayoutInflater mInflater;
	
	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
	 * 1.
	 */
	public static interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	/**
	 * Builds an adapter with an empty list but no inflater and no system services, so it can
	 * report counts but cannot inflate rows or play audio.
	 */
	private ChatMsgViewAdapter() {
		coll = new ArrayList<ChatMsgEntity>();
	}

	public List<ChatMsgEntity> getColl() {
		return coll;
	}

	public void setColl(List<ChatMsgEntity> coll) {
		this.coll = coll;
	}

	/**
	 * Looks up the audio, sensor and power services once; getDefaultSensor returns null on a
	 * device without a proximity sensor.
	 */
	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);  
		mProximiny = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		localPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		localWakeLock =  this.localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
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
	 * Incoming messages map to 0 and outgoing ones to 1, so the list recycles a left-layout row
	 * only for another incoming message.
	 */
	public int getItemViewType(int position) {
		ChatMsgEntity entity = coll.get(position);
		return entity.isComMeg() ? IMsgViewType.IMVT_COM_MSG
				: IMsgViewType.IMVT_TO_MSG;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Holds the holder of the row bound last; the voice click handler reads this field at click
	 * time, not the holder of the clicked row.
	 */
	public static ViewHolder viewHolder = null;
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		// With no data the recycled view, possibly null, is handed back unchanged.
		if(coll == null || coll.size() <= 0) {
			return convertView;
		}
		
        final ChatMsgEntity entity = coll.get(position);
		boolean isComMsg = entity.isComMeg();
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			if(isComMsg) {
	            convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
	            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime_left);
	            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent_left);
	            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time_left);
	            viewHolder.ivUserhead = (ImageView) convertView.findViewById(R.id.iv_userhead_left);
			}
			else {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
				viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime_right);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent_right);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time_right);
				viewHolder.ivUserhead = (ImageView) convertView.findViewById(R.id.iv_userhead_right);
		    }
			
			viewHolder.isComMsg = isComMsg;
			
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.tvSendTime.setText(DateUtil.getChatTime(entity.getDate()));
		
		if(entity.getMsgType() == 1) {
			// voice message: bubble width grows with duration, capped at 40
			int time = Integer.valueOf(entity.getTime());
			StringBuilder stringBuilder = new StringBuilder();
			if(time > 40) {
				time = 40;
			}
			for(int i = 0; i < time ; i++) {
				stringBuilder.append(" ");
			}
			viewHolder.tvContent.setText(stringBuilder.toString());
			viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
			// The duration label is shown with a trailing quote mark, e.g. 12".
			viewHolder.tvTime.setText(new StringBuilder(String.valueOf(entity.getTime())).append("\"").toString());
			// Tagging the row with the clip path lets the click handler find it again through
			// findViewWithTag.
			viewHolder.tvContent.setTag(entity.getText());
		}
		else if(entity.getMsgType() == 2) {
			viewHolder.tvContent.setText("");
			
			if(mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			// The server URL doubles as the row tag, so the download callback can tell whether the
			// row still shows this image.
			String url = ServicesAPI.SERVER_URL + "/ichat/file/" + entity.getFileDir() +"?fname="+entity.getFileName();
			viewHolder.tvContent.setTag(url);
			// The entity text holds the local file path; when that file exists it is decoded and
			// scaled right away without downloading.
			File file = new File(entity.getText());
			if(file.exists()) {
				Bitmap imageBitmap = BitmapFactory.decodeFile(entity.getText());
				if(imageBitmap != null) {
					// The bitmap is resized to the dimensions that ImageUtil.getWidth and
					// ImageUtil.getHeight derive from its own size.
					imageBitmap = ImageUtil.zoomBitmap(imageBitmap, ImageUtil.getWidth(imageBitmap.getWidth()), ImageUtil.getHeight(imageBitmap.getHeight()));
				}
				if(imageBitmap == null) {
					entity.setSmallDrawable(null);
				}
				else {
					entity.setSmallDrawable(new BitmapDrawable(ctx.getResources(), imageBitmap));
				}
				viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, entity.getSmallDrawable(), null);
			}
			else {
				mDownloader.imageDownload(url, viewHolder.tvContent, entity.getText(), ctx, new OnImageDownload() {
					
					@Override
					public void onDownloadSucc(Bitmap bitmap, String c_url, TextView textView, String path) {
						// The row may have been recycled for another message meanwhile, so it is
						// found by URL tag; the result is null if no row shows this image now.
						TextView cTextView = (TextView)listView.findViewWithTag(c_url);
						
						if(cTextView != null) {
							Bitmap imageBitmap = BitmapFactory.decodeFile(path);
							if(imageBitmap != null) {
								imageBitmap = ImageUtil.zoomBitmap(imageBitmap, ImageUtil.getWidth(imageBitmap.getWidth()), ImageUtil.getHeight(imageBitmap.getHeight()));
							}
							
							if(imageBitmap == null) {
								entity.setSmallDrawable(null);
							}
							else {
								entity.setSmallDrawable(new BitmapDrawable(ctx.getResources(), imageBitmap));
							}
							cTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, entity.getSmallDrawable(), null);
						}
						
						if(bitmap == null && cTextView != null) {
							cTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ctx.getResources().getDrawable(R.drawable.friends_sends_pictures_bad), null);
						}
						
						// a failed download is not bound again, as binding a row whose file is missing downloads it anew
						if(bitmap != null) {
							// The rebind finds the file on disk and takes the local decode branch.
							ChatMsgViewAdapter.getInstance(ctx).notifyDataSetChanged();
						}
					}
				});
				
				viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, ctx.getResources().getDrawable(R.drawable.friends_sends_pictures_no), null);
			}
			
			viewHolder.tvTime.setText("");
		}
		else {
			String content = entity.getText();
			// A link is recognised only when '[' is not the first character, ']' follows it and a
			// ':' exists, e.g. "Look [2,15:x:Shoes] now" is displayed as "Look Shoes now".
			if(content.indexOf("[") > 0 && content.indexOf("]") > content.indexOf("[") && content.indexOf(":") > 0) {
				// replace the bracketed link block with its display text (third ':' field), if it has one
				String oldVal = content.substring(content.indexOf("["), content.indexOf("]") + 1);
				String[] contents = content.substring(content.indexOf("[") + 1, 
						entity.getText().indexOf("]")).split(":");
				
				if(contents.length > 2) {
					content = content.replace(oldVal, contents[2]);
				}
			}
			
			// Html.fromHtml renders any markup in the message text.
			viewHolder.tvContent.setText(Html.fromHtml(content));
			viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			viewHolder.tvTime.setText("");
		}
		
		viewHolder.ivUserhead.setImageBitmap(entity.getHead());
		
		// The listener is replaced on every bind so that it captures this position's entity, not
		// that of an earlier message shown in the recycled row.
		viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(entity.getMsgType() == 1) {
					// Found by clip path tag; this view is the one PlayAction animates.
					TextView textView = (TextView)listView.findViewWithTag(entity.getText());
					
					viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
					playMusic(textView, entity.getText(), Integer.valueOf(entity.getTime()));
				}
				else if(entity.getMsgType() == 2) {
					if(entity.getSmallDrawable() != null) {
						openImage(entity.getText());
					}
				}
				else {
					// Uses the same link test as binding; only links whose first comma field is
					// "2" open a product page, e.g. "[2,15:x:Shoes]" leads to
					// /p/product_details/15.
					if(entity.getText().indexOf("[") > 0 && entity.getText().indexOf("]") > entity.getText().indexOf("[") && entity.getText().indexOf(":") > 0) {
						String content = entity.getText();
						String [] dis = (content.substring(content.indexOf("[") + 1, content.indexOf("]"))).split(",");
						
						if(dis[0].equals("2")) {
							String oldVal = content.substring(content.indexOf("["), content.indexOf("]") + 1);
							
							String[] contents = content.substring(content.indexOf("[") + 1, 
									entity.getText().indexOf("]")).split(":");
							// Leaves without navigating if the bracket has fewer than three ':'
							// fields or no id after the comma.
							if(contents.length < 3 || contents[0].split(",").length < 2) {
								return;
							}
							
							content.replace(oldVal, contents[2]);
							
							// The target type and URL are stored on GlobalApplication and the
							// hosting screen is finished; ctx must be an Activity here or the cast
							// throws ClassCastException.
							application = (GlobalApplication) ctx.getApplicationContext();
							
							if(type == 1)
								application.setWebViewType("ENTERPRISE_ACTIVITY");
							else
								application.setWebViewType("PERSON_ACTIVITY");
							application.setWebViewURL(ServicesAPI.SERVER_URL + "/p/product_details/"+contents[0].split(",")[1]);
							((Activity)ctx).finish();
						}
					}
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Caches a row's views; isComMsg records which layout was inflated.
	 */
	public class ViewHolder {
		public TextView tvSendTime;
		public TextView tvContent;
		public TextView tvTime;
		public ImageView ivUserhead;
		public boolean isComMsg = true;
	}
	
	private void openImage(String path) {
		Intent intent=new Intent(this.ctx, ImageActivity.class);
		// NEW_TASK lets the viewer start even when ctx is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("path", path);
		this.ctx.startActivity(intent);
	}
	
	/**
	 * time is the clip length in seconds; the PlayAction below runs for time*1000 ms with a tick
	 * every 500 ms, so a 5 s clip gets about ten icon steps.
	 */
	private void playMusic(final TextView textView, String name, int time) {
		// the last clip's listener and audio mode go first, as its timer may be cancelled below
		sensorManager.unregisterListener(sensorEventListener);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		
		// switch between speaker and earpiece depending on the proximity sensor
		sensorEventListener = new SensorEventListener() { 
			   
		    public void onAccuracyChanged(Sensor sensor, int accuracy) { 
		    } 
		      
		    public void onSensorChanged(SensorEvent event) {  
		    	fProximiny = event.values[0];  
				// A reading at the maximum range means nothing is near and keeps normal mode; any
				// nearer reading selects in-call mode.
				if(fProximiny == mProximiny.getMaximumRange()){  
					audioManager.setMode(AudioManager.MODE_NORMAL);  
				}else{  
					audioManager.setMode(AudioManager.MODE_IN_CALL); 
				}  
		    }
		}; 
		
		// The previous clip's animation is stopped before a new PlayAction replaces it.
		if(playAction != null) {
			playAction.cancel();
		}
		
		playAction = new PlayAction(textView, time*1000, 500);
		
		try {
			// While a clip plays, the player and the new timer are stopped first; the timer
			// restarts below only if a different clip was tapped.
			if(mMediaPlayer.isPlaying()) {
				playAction.cancel();
				
				mMediaPlayer.stop();
				
				// tapping the clip that is playing only stops it
				if(!name.equals(playingName)) {
					// reset is needed after stop before setDataSource can load another clip.
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(name);
					mMediaPlayer.prepare();
					
					sensorManager.registerListener(sensorEventListener, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);
					
					mMediaPlayer.start();
					
					isPlay = true;
					
		    		playAction.start();
		    		
					playingName = name;
					
					// The completion listener puts the idle icon back when playback ends on its
					// own.
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						public void onCompletion(MediaPlayer mp) {
							isPlay = false;
							textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
						}
					});
				}
			}
			else {
				// Idle player: the clip is loaded, started and animated in the same order as
				// above.
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(name);
				mMediaPlayer.prepare();
				
				sensorManager.registerListener(sensorEventListener, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);
				
				mMediaPlayer.start();
				
				isPlay = true;
				
				playAction.start();
	    		
				playingName = name;
				
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					public void onCompletion(MediaPlayer mp) {
						isPlay = false;
						
						textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
					}
				});
			}
		} catch (Exception e) {
			// Any failure, such as a missing or unreadable file, is reported through
			// CommonTools.sendException, and the clip is not played.
			CommonTools.sendException(e, null, true);
		}
	}
	
	/**
	 * Countdown that steps the play icon of v on each tick; when it runs out, it unregisters the
	 * proximity listener and restores normal audio mode.
	 */
	class PlayAction extends CountDownTimer {
		private View v;
		
		/**
		 * Leaves v null, and onTick casts v to TextView, so this form is only usable without ticks
		 * reaching a view.
		 */
		public PlayAction(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		public PlayAction(View v, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			
			this.v = v;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			TextView tv = (TextView)v;
			
			// cycle through the three playback icons
			switch(playActionCount) {
				case 0:
					tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_1, 0);
					playActionCount = 1;
					break;
					
				case 1:
					tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_2, 0);
					playActionCount = 2;
					break;
				case 2:
					tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
					playActionCount = 0;
					break;
				default:
					break;
			}
		}

		@Override
		public void onFinish() {
			((TextView)v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_play_3, 0);
			
			sensorManager.unregisterListener(sensorEventListener);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}
}
