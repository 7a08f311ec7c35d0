/*
 * Shows a paged list of the user's recorded calls, where each row can be played or shared. Every
 * server call first trades the logged-in user's mobile number for an access token through
 * getTokenByPhone, then uses that token in a second request: voiceHistory for a page of records,
 * share for a share link, or a download URL that VoicePlayingDialog plays. Pull-down clears
 * dataList and reloads page 1; pull-up requests the page held in the pageNum field, which goes up
 * after each successful page. Share links go through a bottom menu to ShareSDK platforms, whose
 * results are passed to handleMessage to show a toast.
 */
package com.welvivio.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.User;
import com.welvivio.util.AudioUtils;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.TimeUtils;
import com.welvivio.widget.BottomDialog;
import com.welvivio.widget.LoadingDialog;
import com.welvivio.widget.LoadingEmptyView;
import com.welvivio.widget.VoicePlayingDialog;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceFileAcvitity extends BaseActivity implements
		PlatformActionListener, Handler.Callback {

	@ViewInject(R.id.file_lv)
	PullToRefreshListView file_lv;
	LoadingEmptyView loadingEmptyView;
	/**
	 * Records in display order across all loaded pages. loadData appends to it, and only pull-down
	 * clears it.
	 */
	List<JSONObject> dataList  = new ArrayList<JSONObject>();
	FileAdapter adapter=new FileAdapter();
	BottomDialog mDialog;
	VoicePlayingDialog playingDialog;
	/**
	 * Next page to request, counted from 1. After the first successful load it is 2, so a pull-up
	 * asks for page 2.
	 */
	int pageNum=1;
	LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_file);
		initView();
		Log.i("test","1");
		// Paired with ShareSDK.stopSDK in onDestroy.
		ShareSDK.initSDK(this);
		
	}

	private void initView() {
		loadingEmptyView = new LoadingEmptyView(this, true, "正在加载内容...");
		// The loading view shows while dataList is empty; later requests switch its text to an
		// empty-list or failure message.
		file_lv.setEmptyView(loadingEmptyView);
		Log.i("test","2");
		file_lv.setAdapter(adapter);
		file_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Rows are cleared and the adapter notified before the request, so old rows
				// disappear at once; resetting pageNum means the next successful load leaves it at
				// 2.
				dataList.clear();
				adapter.notifyDataSetChanged();
				pageNum = 1;
				Log.i("test","3");
				getData(1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The value passed is captured for the URL; the field is only incremented in the
				// success callback.
				getData(pageNum);
				Log.i("test","4");
			}
		});
		Log.i("test","5");
		getData(1);
	}

	@OnClick(R.id.back)
	private void back(View v) {
		onBackPressed();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Stops playback on any path that finishes the activity, including the back button.
		AudioUtils.getInstance().stopPlay();
	}

	protected void loadData(String result) {
		// Ends the pull indicator first. The body must be a bare JSON array; if parsing fails,
		// rows already added stay and the adapter is still notified.
		file_lv.onRefreshComplete();
		JSONArray json;
		try {
			json = new JSONArray(result);
			for (int i = 0; i < json.length(); i++) {
				dataList.add(json.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The parameter shadows the pageNum field; the nested callback uses the parameter for the URL
	 * and names the field explicitly when incrementing it.
	 */
	private void getData(final int pageNum) {
		Log.i("test","6");
		User user = DataHolder.getInstance().getUser();
		// With no user or no extended profile, no request is sent and the loading view is hidden.
		if (user == null || user.extend ==null) {
			Log.i("test","7");
			loadingEmptyView.setVisibility(View.GONE);
			return;
		}
		final String userphone = user.extend.mobile;
		Log.i("test","8");
		HttpUtils.get(AppConfig.URL_ROOT_HTTPS
				+ "/cunnar/getTokenByPhone?" + "phone="
				+ userphone, new HttpUtils.RequestCallback() {

			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					Log.i("test","9");
					// If the token body does not parse, the catch calls this callback's own
					// onFailure, which shows the failure message.
					String token = new JSONObject(response.result)
							.getString("access_token");
					Log.i("test","10");
					// limit is AppConfig.EACH_PAGE_NUM and pageNum is the captured argument; for
					// example, the second pull-up after a first load sends pageNum=2.
					HttpUtils
							.get(AppConfig.URL_ROOT_HTTPS+ "/cunnar/voiceHistory?limit="+AppConfig.EACH_PAGE_NUM+"&pageNum="+pageNum+"&token="+ token,
									new HttpUtils.RequestCallback() {
										@Override
										public void onSuccess(
												ResponseInfo<String> response) {
											Log.i("test","12");
											super.onSuccess(response);
											loadData(response.result);
											Log.i("test","13");
											// After a load, the empty view stops showing loading
											// and switches to its no-recordings text, which is
											// visible only while the list is empty.
											loadingEmptyView
													.setParams(false, "没有录音文件");
											// Incremented only on success, so a page that failed
											// is requested again on the next pull-up.
											VoiceFileAcvitity.this.pageNum++;
										}

										@Override
										public void onFailure(String error,
												boolean catched) {
											super.onFailure(error, catched);
											Log.i("test","14");
											file_lv.onRefreshComplete();
										}
									});
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(e.getMessage(), true);
				}
			}

			@Override
			public void onCallBack() {

			}

			@Override
			public void onFailure(String error, boolean catched) {
				Log.i("test","11");
				// Both token and history failures end up here or in the inner onFailure, and each
				// one ends the refresh indicator.
				loadingEmptyView.setParams(false, "加载内容失败，请重试");
				file_lv.onRefreshComplete();
			}
		});
	}

	class FileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A recycled convertView keeps its ViewHolder in the tag, so findViewById runs only
			// once per inflated row.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_voice_file, parent, false);
				vh = new ViewHolder();
				vh.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
				vh.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
				vh.len_tv = (TextView) convertView.findViewById(R.id.len_tv);
				vh.play_bt = (Button) convertView.findViewById(R.id.play_bt);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final JSONObject item = (JSONObject) getItem(position);
			try {
				vh.name_tv.setText(item.getString("called"));
				// start_time and end_time are read as millisecond values, since Date(long) takes
				// milliseconds. The length uses integer division, so 125400 ms shows as 125.
				Date starttime = new Date(item.getLong("start_time"));
				Date endtime = new Date(item.getLong("end_time"));
				vh.time_tv.setText(TimeUtils.formatPersonal(starttime));
				vh.len_tv.setText("通话时长："
						+ (endtime.getTime() - starttime.getTime()) / 1000 + "秒");
				// Listeners are set again on every bind so that they capture this row's item; on a
				// recycled row they replace the previous row's listeners.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						User user = DataHolder.getInstance().getUser();
						if (user == null || user.extend ==null) {
							return;
						}
						final String userphone = user.extend.mobile;
						// A row click chains the token request into the share request for this
						// row's file_id; the response body is handed to share as the link.
						HttpUtils.get(AppConfig.URL_ROOT_HTTPS
								+ "/cunnar/getTokenByPhone?" + "phone="
								+ userphone, new HttpUtils.RequestCallback() {

							@Override
							public void onStart() {
								// The loading dialog is created once and reused; it is shown on
								// start and dismissed in onCallBack.
								if (loadingDialog == null)
									loadingDialog = new LoadingDialog(
											VoiceFileAcvitity.this, "正在获取分享资源...");
								loadingDialog.show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								try {
									String token = new JSONObject(
											response.result)
											.getString("access_token");
									
										HttpUtils
												.get(AppConfig.URL_ROOT_HTTPS
														+ "/cunnar/share?token="
														+ token
														+ "&file_id="
														+ item.getString("file_id"),new HttpUtils.RequestCallback() {
													@Override
													public void onSuccess(
															ResponseInfo<String> response) {
														super.onSuccess(response);
														share(response.result);
													}
													@Override
													public void onFailure(
															String error,
															boolean catched) {
														super.onFailure(error,
																catched);
														showToast("获取分享失败");
													}
												});

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onCallBack() {
								loadingDialog.dismiss();
							}

							@Override
							public void onFailure(String error, boolean catched) {
								// A failed token request here only ends the refresh indicator; the
								// loading dialog is dismissed in onCallBack.
								file_lv.onRefreshComplete();
							}
						});
					}
				});
				vh.play_bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {

							// The dialog is created once; show(null) opens it before the URL is
							// known, and downloadFile later calls show with the real URL or
							// dismisses it on failure.
							if (playingDialog == null) {

								playingDialog = new VoicePlayingDialog(
										VoiceFileAcvitity.this);

							}
							playingDialog.show(null);

							downloadFile(item.getString("file_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Builds a download URL on the AppConfig.URL_CUNNAR host from fileid and a fresh access
		 * token, then passes it to playingDialog to play.
		 */
		private void downloadFile(final String fileid) {
			User user = DataHolder.getInstance().getUser();
			final String userphone = user.extend.mobile;
			HttpUtils.get(AppConfig.URL_ROOT_HTTPS
					+ "/cunnar/getTokenByPhone?" + "phone=" + userphone,
					new HttpUtils.RequestCallback() {

						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							String token = "";
							try {
								token = new JSONObject(response.result)
										.getString("access_token");
							} catch (JSONException e) {
								e.printStackTrace();
								// onFailure is called directly and then the method returns, so a
								// token that fails to parse dismisses the dialog and shows a toast
								// instead of passing an empty token.
								onFailure(e.getMessage(), true);
								return;
							}
							String url = AppConfig.URL_CUNNAR + "/opencloud/api/account/file/download.json?file_id="
									+ fileid + "&access_token=" + token;
							playingDialog.show(url);
						}

						@Override
						public void onFailure(String error, boolean catched) {
							playingDialog.dismiss();
							showToast("获取录音失败");
						}

						@Override
						public void onCallBack() {

						}
					});
		}

		class ViewHolder {
			TextView name_tv, time_tv, len_tv;
			Button play_bt;
		}
	}
	
	/**
	 * The dialog is built once with four options; their order (0 to 3) must match the cases in
	 * doShare.
	 */
	private void share(final String shareurl) {
		if (mDialog == null) {
			mDialog = new BottomDialog(this, new String[] { "微信好友", "微信朋友圈",
					"QQ分享", "邮件" });
		}
		// Re-bind on every call so the current file's URL is shared
		mDialog.setOnClickListener(new BottomDialog.OnClickListener() {
			@Override
			public void onClick(BottomDialog dialog, int index, Object obj) {
				dialog.dismiss();
				doShare(index,shareurl);
			}
		});
		mDialog.show();
	}

	private void doShare(int index, String shareurl) {
		String text = "录音文件详情";
		String url = shareurl;
		// Each case picks a platform, fills its ShareParams and registers this activity as
		// listener; an index outside 0 to 3 shares nothing.
		switch (index) {
		case 0: {
			Platform platform = ShareSDK.getPlatform(this, Wechat.NAME);
			Wechat.ShareParams sp = new Wechat.ShareParams();
			sp.title = text;
			sp.text = text;
			sp.url = url;
			// The app icon bitmap is decoded again on every share, used as the webpage thumbnail.
			sp.imageData = BitmapFactory.decodeResource(getResources(),
					R.drawable.appicon);
			sp.shareType = Platform.SHARE_WEBPAGE;
			platform.setPlatformActionListener(this);
			platform.share(sp);
		}
			break;
		case 1: {
			Platform platform = ShareSDK.getPlatform(this, WechatMoments.NAME);
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			sp.title = text;
			sp.text = text;
			sp.url = url;
			sp.imageData = BitmapFactory.decodeResource(getResources(),
					R.drawable.appicon);
			sp.shareType = Platform.SHARE_WEBPAGE;
			platform.setPlatformActionListener(this);
			platform.share(sp);
		}
			break;
		case 2: {
			Platform platform = ShareSDK.getPlatform(this, QQ.NAME);
			QQ.ShareParams sp = new QQ.ShareParams();
			sp.title = "法率网录音文件";
			sp.text = text;
			// QQ gets the link both through setUrl and as titleUrl.
			sp.setUrl(url);
			sp.titleUrl = url;
			sp.setShareType(Platform.SHARE_WEBPAGE);
			platform.setPlatformActionListener(this);
			platform.share(sp);
		}
			break;
		case 3: {
			Platform platform = ShareSDK.getPlatform(this, Email.NAME);
			Email.ShareParams sp = new Email.ShareParams();
			sp.title = "法率网录音文件邮件分享";
			// Email is sent as a text share, so the link is placed inside the body text.
			sp.text = text + ": " + url;
			sp.setShareType(Platform.SHARE_TEXT);
			platform.setPlatformActionListener(this);
			platform.share(sp);
		}
			break;
		}
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// arg1 1 marks success with the platform in obj, and arg1 2 marks an error with the
		// Throwable in obj; UIHandler delivers the message to this activity's handleMessage.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onCancel(Platform platform, int action) {

	}

	@Override
	public boolean handleMessage(Message msg) {
		String text = null;
		switch (msg.arg1) {
		case 1: {
			// 成功
			text = "分享成功";
		}
			break;
		case 2: {
			// 失败
			if ("WechatClientNotExistException".equals(msg.obj.getClass()
					.getSimpleName())) {
				text = "目前您的微信版本过低或未安装微信，需要安装微信才能使用";
			} else if ("WechatTimelineNotSupportedException".equals(msg.obj
					.getClass().getSimpleName())) {
				text = "目前您的微信版本过低或未安装微信，需要安装微信才能使用";
			} else {
				text = "分享失败了，请重试";
			}
		}
			break;
		}
		// If arg1 is anything other than 1 or 2, text stays null and no toast is shown.
		if (!TextUtils.isEmpty(text)) {
			showToast(text);
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the SDK that was started in onCreate.
		ShareSDK.stopSDK(this);
	}
}
