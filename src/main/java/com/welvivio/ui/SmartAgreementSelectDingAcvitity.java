/*
 * Screen where the user states a contract-drafting need and moves to the next step. gotoNextStep
 * picks one of three paths: an agreement being edited goes to SmartAgreementAqAcvitity, a pending
 * agreement held in DataHolder either goes there too or triggers doSubmit, and otherwise the typed
 * text is checked and a purchase confirmation is shown. Confirming in that dialog calls doAdd,
 * which posts the new draft and opens MainActivity with the created agreement. Shared state lives
 * in the DataHolder singleton (smartAgreementInfo, isSmartAgreementSelectChanged,
 * isSmartAgreementChanged).
 */
package com.welvivio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.SmartAgreement;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.widget.BaseDialog;
import com.welvivio.widget.LoadingDialog;
import com.welvivio.widget.SpeechEditText;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 *  智能合同文件选择
 *  
 */
public class SmartAgreementSelectDingAcvitity extends BaseActivity {
	
	/**
	 * Agreement under edit, loaded by resetViews from the "smart_info_edit" extra; while non-null,
	 * the next step opens the question screen instead of creating a draft.
	 */
	SmartAgreement smartAgreementEdit;
	@ViewInject(R.id.demand_et)
	SpeechEditText demand_et;
	@ViewInject(R.id.next_tv)
	TextView next_tv;

    /**
     * Created on first use by checkAdd and reused after that.
     */
    BaseDialog buyDialog;	//确认购买费用
    LoadingDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_agreement_select_ding);
		String smartAg = getIntent().getStringExtra("smartAg");
		// A "smartAg" extra puts the screen in read-only mode: it shows the text, hides the next
		// button and disables the field.
		if(smartAg!=null){
			next_tv.setVisibility(View.GONE);
			demand_et.setEnabled(false);
			demand_et.setText(smartAg);
			demand_et.hideVoice();
			demand_et.clearFocus();
		}
	}
	
	@OnClick({R.id.top_left_iv})
	private void back(View v){
		finish();
	}

    /**
     * Only the right button leads to doAdd, so a draft is created only after the user explicitly
     * confirms.
     */
    private void checkAdd(){
    if(buyDialog == null){
         buyDialog = new BaseDialog(this);
         buyDialog.setMessageText("您确定消费1份合同起草服务？");
         buyDialog.setOnClickListener(new BaseDialog.OnClickListener() {
           @Override
           public void onRightClick(BaseDialog dialog) {
             dialog.dismiss();
             doAdd();
           }

           @Override
           public void onLeftClick(BaseDialog dialog) {
             dialog.dismiss();
           }
         });
       }
       buyDialog.show();
    }

		
	/**
	 * 下一步
	 * @param v
	 */
	@OnClick({R.id.next_tv})
	private void gotoNextStep(View v){
		 //去 智能合同回答问题
		if(smartAgreementEdit!=null){
			Intent it = new Intent(this,SmartAgreementAqAcvitity.class);
			// The edit extra and the field are cleared after a copy is passed on, so the next tap
			// falls through to the new-draft paths instead of reopening the same edit.
			it.putExtra("smart_info", smartAgreementEdit.copy());
			this.getIntent().removeExtra("smart_info_edit");
			smartAgreementEdit=null;
 			startActivity(it); 
		}else{
			SmartAgreement info = DataHolder.getInstance().smartAgreementInfo;
			if(info!=null){
				// The pending agreement is copied and cleared from DataHolder so it is used only
				// once.
				SmartAgreement smartAgreement = info.copy();
				DataHolder.getInstance().smartAgreementInfo = null;
				// If the selection changed, a server lookup runs before confirmation. Otherwise
				// the copy goes to the question screen, flagged as a new addition.
				if(DataHolder.getInstance().isSmartAgreementSelectChanged){
					doSubmit();
				}else{
					Intent it = new Intent(this,SmartAgreementAqAcvitity.class);
					it.putExtra("smart_info", smartAgreement);
					it.putExtra("smart_add", true);
					startActivity(it);
				}
			}else{
				if(demand_et.isShown()){
					// Bounds are inclusive: a 4-character text is rejected, while 5 and 500 are
					// accepted.
					if(demand_et.length()<5||demand_et.length()>500){
						showToast("请输入您的需求。长度5-500个字符");
					}else{
						checkAdd();
					}
				}else{
					// When the field is hidden, no length check applies.
					checkAdd();
				}
			}
		}
	}
	
	/**
	 *   选择生效  提交
	 */
	private void doSubmit(){
    	RequestParams params = new RequestParams();
    	 boolean hasNoTemp=false;
	  
    	try{
    	Map<String,String> map = new HashMap();
    	map.put("type", "NW1999");
    	map.put("target", "0" );
    	map.put("role", "");
    	map.put("uid", DataHolder.getInstance().getUser()._id);
    	try {
			// The body wraps the map under a "data" key, giving
			// {"data":{"type":...,"target":"0",...}}.
			params.setBodyEntity(new StringEntity("{\"data\":"+JsonUtils.toJson(map)+"}","utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		
     Log.i("test", "params + = "+params);
     if(hasNoTemp){
    	 Log.i("test", "这里是否有过执行if （ hasNoTemp）");
    	 checkAdd();
     }else{
    	// The response body is not read. Any success opens the confirmation dialog, and a failure
    	// shows a toast only when the error was not already handled (catched is false).
    	HttpUtils.postJson(AppConfig.URL_ROOT_HTTPS+"/contract/findLegalDoc", params, new HttpUtils.RequestCallback() {
			
	         @Override
	         public void onSuccess(ResponseInfo<String> response) {
	          checkAdd();
	         }
			
	         @Override
	         public void onFailure(String error,boolean catched) {
	        	 if(!catched){
	        		 SmartAgreementSelectDingAcvitity.this.showToast("模版查询失败，请联系客服。");
	        	 }
	         }
		});
     }
    }
    /**
     * 智能合同  合同模版
     */
    private void doAdd(){
    	RequestParams params = new RequestParams();
      
 	try{
 		      	Map<String,String> map = new HashMap();
 		      	map.put("uid", DataHolder.getInstance().getUser()._id);
 		      	map.put("type1", "NW1999");
 		      	map.put("type2", "NW2999");
 		      	map.put("type", "NW2999");
         // Only the name is URL-encoded; ".docx" is appended after the encoding.
         map.put("name", URLEncoder.encode("其他","utf-8")+".docx");
         map.put("target", "0" );
         map.put("role", "");
  	     map.put("status", "1");
         // The typed requirement text travels in "comment".
         map.put("comment", demand_et.getText().toString()); //智能合同 需求描述
         	Log.i("test", "进来拿数据");
         	for(String key: map.keySet()){
         		Log.i("test", "ma = "+map.get(key));
         	}
         	try {
    			params.setBodyEntity(new StringEntity("{\"data\":"+JsonUtils.toJson(map)+"}","utf-8"));
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
     }catch(Exception e){
    	 e.printStackTrace();
     }
     Log.i("test", "map params = "+params);
     HttpUtils.postJson(AppConfig.URL_ROOT_HTTPS+"/contract/add", params, new HttpUtils.RequestCallback() {
        @Override
        public void onStart() {
         // The loading dialog is created lazily here. onCallBack dismisses it, so it relies on
         // onStart having run first.
         if(loadingDialog==null){
          loadingDialog=new LoadingDialog(SmartAgreementSelectDingAcvitity.this);
         }
         loadingDialog.setMessageText("正在提交...");
         loadingDialog.show();
        }
      
         @Override
         public void onSuccess(ResponseInfo<String> response) {
          showToast("创建合同起草成功");
          DataHolder.getInstance().isSmartAgreementChanged = true;
         // 合同 添加成功
          SmartAgreement smartAgreement =
           JsonUtils.toObject(response.result, SmartAgreement.class);
         Intent it = new Intent(SmartAgreementSelectDingAcvitity.this,MainActivity.class);
         it.putExtra("smart_info", smartAgreement);
         it.putExtra("smart_add", true);
        SmartAgreementSelectDingAcvitity.this.startActivity(it);   
         }
         @Override
         public void onFailure(String error,boolean catched) {
        	 if(!catched){
        		 showToast("创建合同起草失败，请重试");
        	 }
         }

         @Override
         public void onCallBack() {
          loadingDialog.dismiss();
         }
     });
    }
	
	
	private void resetViews(){
		// When an edit extra exists, its comment fills the field, voice input is hidden and the
		// button is relabeled.
		smartAgreementEdit = (SmartAgreement) getIntent().getSerializableExtra("smart_info_edit");
		Log.i("test", "smartAgreementEdit = "+smartAgreementEdit);
		if(smartAgreementEdit!=null){
			Log.i("test", "smartAgreementEdit = 1");
			demand_et.setText(smartAgreementEdit.comment);
			demand_et.hideVoice();
			demand_et.clearFocus();
			next_tv.setText("填写相关信息");
			
		}
	}
	
}
