/*
 * Lets the user write or edit the answer text (case material) for an appeal question tied to an
 * order. The intent's type extra picks the mode. Type 1 loads the stored question and answer by
 * order id and saves through an update call. Any other type loads only the question by product id,
 * saves a new answer and then opens the chat screen. Runnables submitted to ThreadPool do the
 * network work and report back through two Handlers: answerHandler fills the views and
 * toastHandler shows messages, both keyed by what codes 257 and 258.
 */
package com.dalratec.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.OrderBiz;
import com.dalratec.app.biz.OrderBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.AppManager;

import java.util.Map;

/**
 * 修改申诉(回答)页面
 *
 */
public class EditAppealActivity extends BaseActivity {

	private TextView tvTitle;
	private TextView tvQuestion;
	private Button btnTransaction;
	private EditText etAnswer;
	private Button btnBack;

	private LoadingDialog dialog;

	private int pid;// 产品id
	private int odid;// 订单id
	/**
	 * Mode flag read from the intent: 1 means editing an existing answer, and any other value,
	 * including the default 0 when the extra is absent, means adding a new one.
	 */
	private int type;
	private String osn;
	private String proName;

	/**
	 * Code 257 shows a fixed prompt to fill in the case material. Code 258 shows whatever String
	 * the sender put in msg.obj, such as the server's description or the no-network text.
	 */
	private Handler toastHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				CommonTools.showShortToast(EditAppealActivity.this, "请填写案件材料");
				break;
			case 258:
				CommonTools.showShortToast(EditAppealActivity.this, (String) msg.obj);
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_edit_appeal);
		AppManager.getInstance().addActivity(EditAppealActivity.this);
		this.findViewById();
		this.initView();
	}

	@Override
	protected void findViewById() {
		tvTitle = (TextView) this.findViewById(R.id.edit_appeal_title_tv);
		tvQuestion = (TextView) this.findViewById(R.id.edit_appeal_question_tv);
		btnTransaction = (Button) this.findViewById(R.id.edit_appeal_transaction_btn);
		etAnswer = (EditText) this.findViewById(R.id.edit_appeal_answer_et);
		btnBack = (Button) this.findViewById(R.id.edit_appeal_btn_back);
	}

	@Override
	protected void initView() {

		// This dialog stays open until answerHandler fills the views or a load thread fails; both
		// paths dismiss it.
		dialog = new LoadingDialog(EditAppealActivity.this, "加载中...");
		dialog.show();

		Intent intent = getIntent();
		pid = intent.getIntExtra("pid", 0);
		odid = intent.getIntExtra("odid", 0);
		osn = intent.getStringExtra("osn");
		type = intent.getIntExtra("type", 0);
		proName = intent.getStringExtra("proName");
		// The product name, wrapped in title brackets, is put before the layout's own title text.
		// A missing proName extra puts the text null inside the brackets.
		String title = "《" + proName + "》" + tvTitle.getText();
		tvTitle.setText(title);

		btnTransaction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A fresh dialog replaces the shared field, so the save threads dismiss this one.
				dialog = new LoadingDialog(EditAppealActivity.this, "正在保存,请稍等...");
				dialog.show();
				String answer = etAnswer.getText().toString();
				// Text from an EditText is not null here, so the empty-string test is what stops a
				// blank answer. The dialog is dismissed first because no thread will be started to
				// dismiss it.
				if (answer == null || "".equals(answer)) {
					dialog.dismiss();
					Message message = new Message();
					message.what = 257;
					toastHandler.sendMessage(message);
				} else {
					if (type == 1) {// 编辑
						ThreadPool pool = new ThreadPool();
						pool.submit(updateAQSQThread);
					} else {// 新增
						ThreadPool pool = new ThreadPool();
						pool.submit(saveQuestionThread);
					}
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				closeActivity();
			}
		});

		// Edit mode relabels the button and loads both question and answer; add mode loads only
		// the question.
		if (type == 1) {// 编辑
			btnTransaction.setText("保存");
			ThreadPool pool = new ThreadPool();
			pool.submit(loadAnswerThread);// 得到问题答案
		} else {// 新增
			ThreadPool pool = new ThreadPool();
			pool.submit(loadQuestionThread);// 得到问题
		}
	}

	// 线程、新开一个线程来加载数据
	private Thread loadQuestionThread = new Thread(new Runnable() {

		@Override
		public void run() {
			OrderBiz orderBiz = new OrderBizImpl();
			try {
				// The map's appeal entry is sent under the question key so answerHandler treats
				// both load paths alike. No answer key is set, so the edit box stays empty.
				Map<String, Object> map = orderBiz.findAQSQQuestionByPid(pid);
				String question = (String) map.get("appeal");
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("question", question);
				message.what = 257;
				message.setData(data);
				answerHandler.sendMessage(message);
			} catch (Exception e) {
				// Any exception, not only a network one, closes the dialog and toasts the
				// no-network text; the exception also goes to CommonTools.sendException.
				dialog.dismiss();
				toastHandler.sendMessage(toastHandler.obtainMessage(258, getString(R.string.not_network)));
				CommonTools.sendException(e, EditAppealActivity.this, false);
			}
		}
	});

	// 线程、新开一个线程来加载数据
	private Thread loadAnswerThread = new Thread(new Runnable() {

		@Override
		public void run() {
			OrderBiz orderBiz = new OrderBizImpl();
			try {
				// Edit mode looks up by order id rather than product id and forwards both stored
				// texts.
				Map<String, Object> map = orderBiz.findAQSQ(odid);
				String question = (String) map.get("question");
				String answer = (String) map.get("answer");
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("question", question);
				data.putString("answer", answer);// 案件材料
				message.what = 257;
				message.setData(data);
				answerHandler.sendMessage(message);
			} catch (Exception e) {
				dialog.dismiss();
				toastHandler.sendMessage(toastHandler.obtainMessage(258, getString(R.string.not_network)));
				CommonTools.sendException(e, EditAppealActivity.this, false);
			}
		}
	});

	/**
	 * Both load threads post code 257 here, and null values are skipped. The question is parsed as
	 * HTML, turned back into plain text, and each doubled newline is collapsed to one, so
	 * paragraph gaps become single line breaks.
	 */
	private Handler answerHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				Bundle data = msg.getData();
				String answer = data.getString("answer");
				String question = data.getString("question");
				if (answer != null) {
					etAnswer.setText(answer);
				}
				if (question != null) {
					tvQuestion.setText(String.valueOf(Html.fromHtml(question)).replaceAll("\n\n", "\n"));
				}
				dialog.dismiss();
				break;
			}
			return false;
		}
	});

	// 保存问题答案
	private Thread saveQuestionThread = new Thread(new Runnable() {

		@Override
		public void run() {
			OrderBiz orderBiz = new OrderBizImpl();
			try {
				// The answer is read from the edit box when the thread runs, not when the button
				// was clicked.
				ResultVO rv = orderBiz.saveAQSQAnswer(osn, odid, etAnswer.getText().toString());
				String status = rv.getStatus();
				// Only the exact status success counts. On success the chat screen gets the ids,
				// order number and product name, and this screen closes. Any other status toasts
				// the server's description.
				if ("success".equals(status)) {
					dialog.dismiss();
					Bundle bundle = new Bundle();
					bundle.putInt("pid", pid);
					bundle.putInt("odid", odid);
					bundle.putString("osn", osn);
					bundle.putString("proName", proName);

					openActivity(ChatActivity.class, bundle);
					closeActivity();
				} else {
					dialog.dismiss();
					toastHandler.sendMessage(toastHandler.obtainMessage(258, rv.getDesc()));
				}
			} catch (Exception e) {
				dialog.dismiss();
				toastHandler.sendMessage(toastHandler.obtainMessage(258, getString(R.string.not_network)));
				CommonTools.sendException(e, EditAppealActivity.this, false);
			}
		}
	});

	// 更新问题答案
	private Thread updateAQSQThread = new Thread(new Runnable() {

		@Override
		public void run() {
			OrderBiz orderBiz = new OrderBizImpl();
			try {
				// Update needs only the order id. On success it closes the screen without opening
				// chat.
				ResultVO rv = orderBiz.updateAqsq(odid, etAnswer.getText().toString());
				String status = rv.getStatus();
				if ("success".equals(status)) {
					dialog.dismiss();
					closeActivity();
				} else {
					dialog.dismiss();
					toastHandler.sendMessage(toastHandler.obtainMessage(258, rv.getDesc()));
				}
			} catch (Exception e) {
				dialog.dismiss();
				toastHandler.sendMessage(toastHandler.obtainMessage(258, getString(R.string.not_network)));
				CommonTools.sendException(e, EditAppealActivity.this, false);
			}
		}
	});
}
