package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 汇款凭证上传 (request code 7777, with "amount", "orderid", "ordernum", "cardID"): the amount and
 * the order number to transfer for, the account to pay into, and the picture of the transfer
 * voucher. The picture is uploaded (/file/upload.json) and recorded on the order as its payProof,
 * with the coupon; the order then waits for the platform to confirm the payment (待确认).
 */
public class HuikuanAcvitity extends BaseActivity {

	@ViewInject(R.id.amount_tv)
	TextView amount_tv;
	@ViewInject(R.id.ordernum_tv)
	TextView ordernum_tv;
	@ViewInject(R.id.voucher_iv)
	ImageView voucher_iv;

	String orderId;
	File voucher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huikuan);
		orderId = getIntent().getStringExtra("orderid");
		amount_tv.setText("￥" + getIntent().getStringExtra("amount"));
		String ordernum = getIntent().getStringExtra("ordernum");
		if (ordernum != null) {
			ordernum_tv.setText(ordernum);
		} else {
			// ZhifuActivity passes no number, nor LookOrderDetailAcvitity before its detail has arrived:
			// it is read from the order.
			HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/order/getDetail?id=" + orderId, new HttpUtils.RequestCallback() {
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					ordernum_tv.setText(String.valueOf(JsonUtils.getJsonValue(response.result, "num")));
				}
			});
		}
	}

	@OnClick(R.id.back_iv)
	public void back(View v) {
		finish();
	}

	@OnClick(R.id.voucher_iv)
	public void pickVoucher(View v) {
		Intent it = new Intent(Intent.ACTION_PICK);
		it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(it, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			// The picture is copied out of the gallery, so the upload has a file to send.
			File file = new File(getCacheDir(), "voucher.jpg");
			try (InputStream in = getContentResolver().openInputStream(data.getData());
				 OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				voucher = file;
				voucher_iv.setImageURI(data.getData());
			} catch (Exception e) {
				e.printStackTrace();
				showToast("无法读取这张图片");
			}
		}
	}

	@OnClick(R.id.submit_bt)
	public void submit(View v) {
		if (voucher == null) {
			showToast("请选择汇款凭证图片");
			return;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("file", voucher);
		HttpUtils.post(AppConfig.URL_ROOT_HTTPS + "/file/upload.json", params, new HttpUtils.RequestCallback() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					JSONObject data = new JSONObject().put("payProof", new JSONArray(response.result).getJSONObject(0).getString("_id"))
							.put("payType", "3").put("productCardId", getIntent().getStringExtra("cardID"));
					RequestParams params = new RequestParams();
					params.setBodyEntity(new StringEntity(new JSONObject().put("filter", new JSONObject().put("id", orderId))
							.put("data", data).toString(), "utf-8"));
					params.addHeader("Content-Type", "application/json;charset=UTF-8");
					HttpUtils.put(AppConfig.URL_ROOT_HTTPS + "/order/update", params, new HttpUtils.RequestCallback() {
						@Override
						public void onSuccess(ResponseInfo<String> response) {
							showToast("凭证已提交，请等待确认。");
							startActivity(OrderActivity.class);
							finish();
						}

						@Override
						public void onFailure(String error, boolean msg) {
							showToast("凭证提交失败，请重试");
						}
					});
				} catch (Exception e) {
					onFailure(null, false);
				}
			}

			@Override
			public void onFailure(String error, boolean msg) {
				showToast("凭证提交失败，请重试");
			}
		});
	}
}
