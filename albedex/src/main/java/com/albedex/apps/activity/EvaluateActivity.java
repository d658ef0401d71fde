/*
 * Lets the user rate one ordered product on four star bars plus a required text review, then posts
 * the scores to the ORDER_DISCUSS endpoint. onCreate injects the layout and views, then init sets
 * up the toolbar, reads pid, odid and name from the Intent, shows the product name and image, and
 * wires the listeners. Each rating listener keeps its mRatingBarVal field and its label in step
 * with the bar, and submit reads those fields. Every dialog change in the request callbacks goes
 * through dialogHandler messages. A success swaps the progress dialog for a saved notice and
 * finishes the activity one second later.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.RatingBarView;
import com.albedex.apps.utils.T;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 订单评价
 */
@ContentView(R.layout.activity_evaluate)
public class EvaluateActivity extends BaseActivity {
	@ViewInject(R.id.evaluate_pro_iv)
	private ImageView mProImageView;
	@ViewInject(R.id.evaluate_pro_tv)
	private TextView mProTextView;
	@ViewInject(R.id.evaluate_rb1)
	private RatingBarView mRatingBar1;
	@ViewInject(R.id.evaluate_rb2)
	private RatingBarView mRatingBar2;
	@ViewInject(R.id.evaluate_rb3)
	private RatingBarView mRatingBar3;
	@ViewInject(R.id.evaluate_rb4)
	private RatingBarView mRatingBar4;
	@ViewInject(R.id.evaluate_et)
	private MaterialEditText mMaterialEditText;
	@ViewInject(R.id.evaluate_tv1)
	private TextView mTextView1;
	@ViewInject(R.id.evaluate_tv2)
	private TextView mTextView2;
	@ViewInject(R.id.evaluate_tv3)
	private TextView mTextView3;
	@ViewInject(R.id.evaluate_tv4)
	private TextView mTextView4;
	@ViewInject(R.id.evaluate_confirm_btn)
	private Button mConfirmButton;

	private BitmapUtils mBitmapUtils;
	private HttpUtils mHttpUtils;
	private MaterialDialog mSubmitDialog;

	/**
	 * Each score starts at 5 to match the stars set in initParameters, so a bar the user never
	 * touches submits 5; mPid and mOdid fall back to 0 when the Intent lacks them.
	 */
	private int mPid, mOdid, mRatingBarVal1 = 5, mRatingBarVal2 = 5,
			mRatingBarVal3 = 5, mRatingBarVal4 = 5;
	private String mName;

	/**
	 * Message codes for dialogHandler; on success RESET_SHOW and FINISH are sent together, with
	 * FINISH delayed by 1000 ms.
	 */
	private static final int SHOW = 1;
	private static final int DISMISS = 2;
	private static final int FINISH = 3;
	private static final int RESET_SHOW = 4;

	/**
	 * Created while the activity is constructed on the main thread, so every message it receives
	 * is handled on the UI thread.
	 */
	private Handler dialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW:
				mSubmitDialog.show();
				break;

			case DISMISS:
				mSubmitDialog.dismiss();
				break;
				
			case FINISH:
				finish();
				break;
				
			// Replaces the progress dialog with a plain dialog showing the saved text; the new
			// instance stays in mSubmitDialog.
			case RESET_SHOW:
				mSubmitDialog.dismiss();
				mSubmitDialog = new MaterialDialog.Builder(EvaluateActivity.this)
						.content(R.string.save_success)
						.build();
				mSubmitDialog.show();
				
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before init, because it applies @ContentView and fills the @ViewInject fields
		// that init reads.
		ViewUtils.inject(this);
		init();
	}

	@Override
	public void init() {
		initActionBar();
		initParameters();
		initListener();
	}

	private void initParameters() {
		mHttpUtils = new HttpUtils();
		mHttpUtils.configCurrentHttpCacheExpiry(6000L);

		mBitmapUtils = new BitmapUtils(this);

		Intent intent = getIntent();
		// Missing extras give 0 for pid and odid and null for name.
		mPid = intent.getIntExtra("pid", 0);
		mOdid = intent.getIntExtra("odid", 0);
		mName = intent.getStringExtra("name");

		mRatingBar1.setStar(mRatingBarVal1);
		mRatingBar2.setStar(mRatingBarVal2);
		mRatingBar3.setStar(mRatingBarVal3);
		mRatingBar4.setStar(mRatingBarVal4);

		mRatingBar1.setmClickable(true);
		mRatingBar2.setmClickable(true);
		mRatingBar3.setmClickable(true);
		mRatingBar4.setmClickable(true);

		mProTextView.setText(mName);
		// The image URL is the FIND_PRODUCT_IMG_BY_PID prefix with the pid appended, e.g. pid 42
		// gives the prefix followed by "42".
		mBitmapUtils.display(mProImageView, ServiceURL.FIND_PRODUCT_IMG_BY_PID + mPid);
	}

	private void initListener() {
		mConfirmButton.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				submit();
			}
		});

		// The four listeners differ only in which label and which score field they update; the
		// label text comes from startToStr.
		mRatingBar1.setOnRatingListener(new RatingBarView.OnRatingListener() {
			@Override
			public void onRating(Object bindObject, int RatingScore) {
				mTextView1.setText(startToStr(RatingScore));
				mRatingBarVal1 = RatingScore;
			}
		});

		mRatingBar2.setOnRatingListener(new RatingBarView.OnRatingListener() {
			@Override
			public void onRating(Object bindObject, int RatingScore) {
				mTextView2.setText(startToStr(RatingScore));
				mRatingBarVal2 = RatingScore;
			}
		});

		mRatingBar3.setOnRatingListener(new RatingBarView.OnRatingListener() {
			@Override
			public void onRating(Object bindObject, int RatingScore) {
				mTextView3.setText(startToStr(RatingScore));
				mRatingBarVal3 = RatingScore;
			}
		});

		mRatingBar4.setOnRatingListener(new RatingBarView.OnRatingListener() {
			@Override
			public void onRating(Object bindObject, int RatingScore) {
				mTextView4.setText(startToStr(RatingScore));
				mRatingBarVal4 = RatingScore;
			}
		});
	}

	private void submit() {
		// TextUtils.isEmpty rejects only null or zero-length text, so whitespace-only text passes
		// and is sent.
		if (TextUtils.isEmpty(mMaterialEditText.getText().toString())) {
			mMaterialEditText.setError(getString(R.string.please_write_evaluate));
			// The field is made focusable first because requestFocus does nothing on a view that
			// cannot take focus.
			mMaterialEditText.setFocusable(true);
			mMaterialEditText.setFocusableInTouchMode(true);
			mMaterialEditText.requestFocus();
			editTextSelect(mMaterialEditText);

		} else {
			RequestParams params = new RequestParams();
			// All values go as query string parameters on the POST; transcode is sent as the fixed
			// string shown.
			params.addQueryStringParameter("odid", String.valueOf(mOdid));
			params.addQueryStringParameter("score1", String.valueOf(mRatingBarVal1));
			params.addQueryStringParameter("score2", String.valueOf(mRatingBarVal2));
			params.addQueryStringParameter("score3", String.valueOf(mRatingBarVal3));
			params.addQueryStringParameter("score4", String.valueOf(mRatingBarVal4));
			params.addQueryStringParameter("content", mMaterialEditText.getText().toString());
			params.addQueryStringParameter("transcode", "transcode");
			
			mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.ORDER_DISCUSS, 
					params, new RequestCallBack<String>() {
						@Override
						public void onStart() {
							super.onStart();
							try {
								if (mSubmitDialog == null) {
									mSubmitDialog = new MaterialDialog.Builder(
											EvaluateActivity.this).content(
											R.string.evaluate_process)
											.progress(true, 0)
											.progressIndeterminateStyle(false)
											.build();
									mSubmitDialog.setCanceledOnTouchOutside(false);
								}
								dialogHandler.sendEmptyMessage(SHOW);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONTokener jsonParser = new JSONTokener(
										responseInfo.result);

								JSONObject parent = (JSONObject) jsonParser
										.nextValue();
								String status = parent
										.getJSONObject("result").getString(
												"status");
								
								// Only status "success" under result counts; any other status
								// dismisses the dialog and shows the server's desc, or the generic
								// error text when desc is absent.
								if ("success".equals(status)) {
									dialogHandler.sendEmptyMessage(RESET_SHOW);
									dialogHandler.sendEmptyMessageDelayed(FINISH, 1000);
								} else {
									dialogHandler.sendEmptyMessage(DISMISS);
									T.showShort(EvaluateActivity.this, parent.getJSONObject("result")
											.optString("desc", getString(R.string.login_http_error)));
								}
								
							} catch (JSONException e) {
								// A body that lacks result or status lands here, e.g.
								// {"result":{}} makes getString throw.
								dialogHandler.sendEmptyMessage(DISMISS);
								T.showShort(EvaluateActivity.this, getString(R.string.login_http_error));
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A network failure only dismisses the dialog and shows the generic
							// error; the activity stays open so the user can submit again.
							dialogHandler.sendEmptyMessage(DISMISS);
							T.showShort(EvaluateActivity.this, getString(R.string.login_http_error));
						}
					});
		}
	}

	/**
	 * Maps a score to its label: 1 to 5 pick star1 to star5, and any other value, such as 0 or 6,
	 * also gets the star5 label.
	 */
	private String startToStr(int i) {
		String str = "";
		switch (i) {
		case 1:
			str = getString(R.string.star1);
			break;
		case 2:
			str = getString(R.string.star2);
			break;
		case 3:
			str = getString(R.string.star3);
			break;
		case 4:
			str = getString(R.string.star4);
			break;
		case 5:
			str = getString(R.string.star5);
			break;
		default:
			str = getString(R.string.star5);
			break;
		}
		return str;
	}

	/**
	 * Setting the toolbar as the action bar with up enabled is what makes the up arrow deliver
	 * android.R.id.home to onOptionsItemSelected.
	 */
	private void initActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow just finishes, and nothing is sent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
