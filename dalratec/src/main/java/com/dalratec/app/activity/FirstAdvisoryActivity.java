/*
 * Landing screen for consultation. The user types a question, and a non-empty one opens
 * AdvisoryActivity with it under "question". Each resume calls initView. If the application-wide
 * isChatMsg flag is false, a background request fetches one history item to learn whether any
 * history exists; a nonzero total reveals the history button and sets the flag. The history button
 * fetches up to 10 past messages, rebuilds them as ChatMsgEntity items, stores them on
 * GlobalApplication, and opens AdvisoryActivity in "return" mode when the total is nonzero.
 * Pressing Back twice within two seconds finishes the screen.
 */
package com.dalratec.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.KeyboardListenRelativeLayout;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.entity.ChatMsgEntity;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 第一次咨询的页面，主要用于用户还没咨询过之前的显示
 * 
 */
public class FirstAdvisoryActivity extends BaseActivity {
	
	//咨询文本框
	private EditText etQuestion;
	
	//提交咨询按钮
	private Button btnQuestion;
	
	//历史聊天记录按钮
	private Button btnReturn;
	
	// 监听键盘显示，不显示
	private KeyboardListenRelativeLayout relativeLayout;
	
	// 滑动出现遮盖的标题
	private RelativeLayout titleRelativeLayout;
	
	//全局对象
	private GlobalApplication application;
	
	/**
	 * Replaced with a new LoadingDialog on every initView, meaning every resume. The loader tasks
	 * dismiss it from their handlers.
	 */
	private LoadingDialog dialog;
	
	//消息列表
	private List<ChatMsgEntity> list;
	
	/**
	 * Built once per activity instance by an initializer block and handed to ThreadPool.submit
	 * each time the history button is pressed.
	 */
	private Thread loadListThread;
	
	/**
	 * Submitted from initView whenever the application does not yet know that chat history exists.
	 */
	private Thread loadThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_advisory);
		AppManager.getInstance().addActivity(this);
		findViewById();
	}

	@Override
	protected void findViewById() {
		etQuestion = (EditText) findViewById(R.id.first_chat_et_question);
		btnQuestion = (Button) findViewById(R.id.first_chat_btn_question);
		relativeLayout = (KeyboardListenRelativeLayout) findViewById(R.id.first_chat_keyboard_layout);
		titleRelativeLayout = (RelativeLayout) findViewById(R.id.first_chat_title_layout);
		btnReturn = (Button) this.findViewById(R.id.first_chat_btn_back);
	}

	@Override
	protected void initView() {
		application = (GlobalApplication) getApplicationContext();
		// Read fresh on each initView, so once loadHandler has set it, later resumes show the
		// button without asking the server.
		boolean isChatMsg = application.isChatMsg();
		
		dialog = new LoadingDialog(this);
		
		btnQuestion.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				String question = etQuestion.getText().toString();
				// Only an empty string is rejected, so a question made only of spaces still opens
				// AdvisoryActivity.
				if (question == null || ("".equals(question))) {
					CommonTools.showShortToast(FirstAdvisoryActivity.this, "请填写您的问题");
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("question",question);
					openActivity(AdvisoryActivity.class, bundle);
				}
			}
		});
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The dialog is shown here and dismissed by loadListHandler, which also covers the
				// failure path.
				dialog.show();
				new ThreadPool().submit(loadListThread);
			}
		});
		
		// 监听键盘的隐藏或显示
		relativeLayout
				.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() {
					@Override
					public void onKeyboardStateChanged(int state) {
						switch (state) {
						default:
							break;
						}
					}
				});
		
		/*
		 * 判断是否加载过 1、加载过显示 聊天记录进入 2、没加载过只显示 文本框
		 */
		if(!isChatMsg){
			dialog.show();
			new ThreadPool().submit(loadThread);
		}else{
			btnReturn.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//刷新界面
		this.initView();
	}
	
	
	/**
	 * 查询历史聊天记录的线程
	 */
	{
		loadListThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 初始化对象和实体类
				list = new ArrayList<ChatMsgEntity>();
				MUserinfo mUserinfo = CommonTools
						.getMUserinfo(getApplicationContext());
				UserBiz userBiz = new UserBizImpl();
				ChatMsgEntity chatMsgEntity = new ChatMsgEntity();
				// isFirstOpen 0 with pageSize 10 requests the history list, unlike the single-item
				// existence check.
				int isFirstOpen = 0;
				int pageSize = 10;
				try {
					Map<String, Object> map = userBiz.findUserHistoryMsg(
							mUserinfo.getId(), isFirstOpen, pageSize);
					List<ChatMsgEntity> alist = (List<ChatMsgEntity>) map
							.get("cmeList");
					Integer totalCount = (Integer) map.get("totalCount");
					// With a null or empty list the loop is skipped, but the empty list is still
					// stored and the handler still gets the total.
					if (alist != null) {
						if (alist.size() > 0) {

							for (int i = 0; i < alist.size(); i++) {
								chatMsgEntity = new ChatMsgEntity();
								chatMsgEntity.setDate(alist.get(i).getDate());
								chatMsgEntity.setName(alist.get(i).getName());
								chatMsgEntity.setMsgType(alist.get(i)
										.getMsgType());
								chatMsgEntity.setComMeg(alist.get(i).isComMeg());
								chatMsgEntity.setSenderKey(alist.get(i).getSenderKey());
								// 0.文本类型, 1.语音类型, 2.图片类型
								switch (alist.get(i).getMsgType()) {
								case 0:
									chatMsgEntity.setText(alist.get(i)
											.getText());
									break;
								case 1:
									chatMsgEntity.setText(CommonTools
											.getVoicePath(getApplicationContext())
											+ alist.get(i).getText());
									chatMsgEntity.setTime(alist.get(i)
											.getTime());
									break;
								case 2:
									String filePath = CommonTools
											.getImagePath(getApplicationContext())
											+ alist.get(i).getFileName();
									chatMsgEntity.setText(filePath);
									chatMsgEntity.setFileName(alist.get(i).getFileName());
									chatMsgEntity.setFileDir(alist.get(i).getFileDir());
									break;
								}
								chatMsgEntity.setClosePro(true);
								// The head image is fetched for every entry with the same user id,
								// but it is only attached to entries whose isComMeg is false.
								Bitmap bitmap = userBiz
										.getUserHead(
												getApplicationContext(),
												mUserinfo.getId());
								if (!chatMsgEntity.isComMeg()) {
									chatMsgEntity.setHead(bitmap);
								}
								list.add(chatMsgEntity);
							}	
						}
					}
					
					// The list is stored even when it is empty, which replaces any earlier
					// history.
					application.setAdvisoryList(list);
					
					// 没有聊天记录只刷新界面 不跳转
					Message message = new Message();
					Bundle bundle = new Bundle();
					// A missing "totalCount" counts as 0. For example, an absent key leads
					// loadListHandler to only dismiss the dialog.
					int total = totalCount == null?0:totalCount;
					bundle.putInt("totalCount", total); 
					message.setData(bundle);
					message.what = 0x0101;
					loadListHandler.sendMessage(message);
					
				} catch (Exception e) {				
					// sendEmptyMessage carries no bundle, so getInt returns 0 in the handler. That
					// means no navigation, but the dialog is still closed.
					CommonTools.sendException(e, FirstAdvisoryActivity.this, false);
					// 失败时按没有记录处理，关闭加载框
					loadListHandler.sendEmptyMessage(0x0101);
				} 
			}
		});
	}
	
	
	/**
	 * 判断是否有聊天记录
	 */
	{
		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				MUserinfo mUserinfo = CommonTools
						.getMUserinfo(getApplicationContext());
				UserBiz userBiz = new UserBizImpl();
				int isFirstOpen = 1;
				try {
					// 首先判断是否是第一次进入
					Map<String, Object> map = userBiz.findUserHistoryMsg(
							mUserinfo.getId(), isFirstOpen, 1);
					// Only the total matters here, and the single fetched item is not used.
					Integer totalCount = (Integer) map.get("totalCount");
					
					//有聊天记录显示按钮
					Message message = new Message();
					Bundle bundle = new Bundle();
					int total = totalCount == null?0:totalCount;
					bundle.putInt("totalCount", total); 
					message.setData(bundle);
					message.what = 0x0101;
					loadHandler.sendMessage(message);
					
				} catch (Exception e) {				
					CommonTools.sendException(e, FirstAdvisoryActivity.this, false);
					// 失败时按没有记录处理，关闭加载框
					loadHandler.sendEmptyMessage(0x0101);
				} 
			}
		});
	}
	
	private Handler loadListHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0x0101:
				int totalCount = msg.getData().getInt("totalCount");
				// A nonzero total opens AdvisoryActivity with extra "return" and a left-push
				// animation. The list has already been placed on the application before this
				// point.
				if (totalCount != 0) {
					Intent intent = new Intent(FirstAdvisoryActivity.this, AdvisoryActivity.class);
					intent.putExtra("return", "return");
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				dialog.dismiss();
				break;
			}
			return false;
		}
	});
	
	/**
	 * 用户刷新界面显示文本框栏
	 */
	private Handler loadHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0x0101:
				int totalCount = msg.getData().getInt("totalCount");
				// Setting the flag here makes every later initView skip the server check and show
				// the button directly.
				if (totalCount != 0) {
					//显示按钮
					btnReturn.setVisibility(View.VISIBLE);
					application.setChatMsg(true);
				}
				dialog.dismiss();
				break;
			}
			return false;
		}
	});
	
	//创建退出应用的变量
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a press at time t shows the toast and records t. A second press at t+1500
			// finishes the screen. One at t+2500 shows the toast again and resets exitTime.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				CommonTools.showShortToast(getApplicationContext(), "再按一次退出律金刚");
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Returning true consumes the Back key, so the default back handling does not also
			// run.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
