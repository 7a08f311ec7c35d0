/*
 * Shows the signed-in user's lawyer letters in a pull-to-refresh list, and lets the send button
 * decide between sending and buying based on the remaining quota for service type ST0002. Quota
 * data comes from two kinds of GET call. getTimeOff fills the TimeOffView with used, remaining,
 * unit and expiry. A valid-amount check either relabels the send button to buy or, in doCheck,
 * decides whether to open the sending screen. loadData pages through the letter list using the
 * current size of dataList as the skip offset, so clearing dataList before calling it restarts
 * from the first page. The inner adapter renders each letter from dataList and binds per-status
 * actions that open progress, edit, confirm or download screens, several of which reload the list
 * and counts after a server change.
 */
package com.welvivio.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.LawyerLetter;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.TimeUtils;
import com.welvivio.widget.BaseDialog;
import com.welvivio.widget.BottomDialog;
import com.welvivio.widget.LoadingEmptyView;
import com.welvivio.widget.OneButtonDialog;
import com.welvivio.widget.ServiceCallDialog;
import com.welvivio.widget.TimeOffView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class LawyerLetterAcvitity extends BaseActivity{
    @ViewInject(R.id.time_off_v)
    TimeOffView time_off_v;
    @ViewInject(R.id.send_tv)
    TextView send_tv;
    @ViewInject(R.id.pull_refresh_lv)
    PullToRefreshListView pull_refresh_lv;
    /**
     * Backing store for the adapter and the paging offset. Its size is sent as skip, so every
     * reload path clears it and notifies the adapter first, which also keeps the list from showing
     * stale rows while the request runs.
     */
    List<LawyerLetter> dataList = new ArrayList<>();
    /**
     * Empty view for the list. It starts with a loading message, which onCallBack in loadData
     * replaces with a final message; onCreate does the same when the user is logged out.
     */
    LoadingEmptyView loadingEmptyView;
    BaseAdapter adapter;

    /**
     * Created on first use and reused, so repeated taps show the same dialog instance.
     */
    BottomDialog fileDialog;
    Dialog callDialog;

    /**
     * Built lazily by doCheck's failure path with a fixed out-of-quota message and reused on later
     * failures.
     */
    BaseDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lawyer_letter);
        initViews();
        // The quota summary is fetched only when logged in; otherwise the empty view shows the
        // not-logged-in message instead of the loading text. The letter list itself is requested
        // from onResume, which runs after onCreate.
        if (DataHolder.getInstance().isLogin()) {
            getTimeOff();
        } else {
            loadingEmptyView.setParams(false, "您尚未登录，请先登录吧");
        }

        if(DataHolder.getInstance().isLogin(this)) {
            // Asks the server how many ST0002 uses this user still has; the body is expected to be
            // a plain integer.
            HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getValidServiceAmount?userId=" + DataHolder.getInstance().getUser()._id + "&serviceType=" + "ST0002", new HttpUtils.RequestCallback() {
                @Override
                public void onSuccess(ResponseInfo<String> response) {
                    int n = 0;
                    try {
                        // A non-numeric body leaves n at 0, which is treated like an exhausted
                        // quota.
                        n = Integer.valueOf(response.result);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // The response can arrive after the activity starts finishing, so the view is
                    // left alone in that case.
                    if(isFinishing()){
                        return;
                    }
                    // The label itself is the state: gotoSendLawLetter compares the text against
                    // this buy label to choose between buying and sending. On failure the label
                    // keeps whatever text the layout gives it.
                    if(n <= 0){
                        send_tv.setText("购买");
                    }
                }
                @Override
                public void onFailure(String msg, boolean netNoconnected) {

                }
            });

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the shared change flag, since the list is about to be reloaded from scratch here.
        DataHolder.getInstance().isLawyerLetterChanged = false;

        // Clearing first resets the skip offset to 0 so loadData fetches the first page again. For
        // example, returning to this screen with 25 rows loaded would otherwise request rows
        // starting at 25.
        dataList.clear();
        adapter.notifyDataSetChanged();
        loadData();
        getTimeOff();
    }

    @OnClick(R.id.back_tv)
    public void back(View v){
        onBackPressed();
    }

    @OnClick(R.id.send_tv)
    public void gotoSendLawLetter(View v){
        // The button does nothing unless isLogin(this), the overload taking the activity, returns
        // true.
        if(DataHolder.getInstance().isLogin(this)){
            if(send_tv.getText().toString().equals("购买")){
                // Opens the purchase screen for the same service type, passing its display name.
                Intent it = new Intent(this, BuySubpackageActivity.class);
                it.putExtra("service_type", "ST0002");
                it.putExtra("service_name", "发律师函");
                startActivity(it);
            }else{
                // Otherwise the quota is checked again on the server right before sending rather
                // than trusting the label.
                doCheck();
            }
        }

    }


    private void doCheck(){
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getValidServiceAmount?userId=" + DataHolder.getInstance().getUser()._id + "&serviceType=" + "ST0002", new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {
                int n = 0;
                try {
                    // A parse failure leaves n at 0, which ends in the failure path below.
                    n = Integer.valueOf(response.result);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (!isFinishing()) {
                    if ( n>0) {
                        startActivity(LawyerLetterSendAcvitity.class);
                    } else {
                        // A zero or negative quota reuses onFailure with netNoconnected false, so
                        // the out-of-quota dialog appears just as it does for a server error.
                        onFailure(null, false);
                    }
                }
            }

            @Override
            public void onFailure(String msg, boolean netNoconnected) {
                // No dialog is shown when the callback reports no network connection.
                if (!netNoconnected) {
                    if (dialog == null) {
                        dialog = new OneButtonDialog(LawyerLetterAcvitity.this);
                        dialog.setMessageText("发律师函服务已没有剩余数量");
                    }
                    dialog.show();
                }
            }
        });
    }

    private void initViews(){
        adapter = new LawerLetterAdapter();
        pull_refresh_lv.setAdapter(adapter);
        pull_refresh_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts paging from the first page; pull-up keeps dataList so its
                // size becomes the next skip.
                dataList.clear();
                adapter.notifyDataSetChanged();
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
        loadingEmptyView = new LoadingEmptyView(this, true, "正在获取内容...");
        pull_refresh_lv.setEmptyView(loadingEmptyView);
        // Pulling stays disabled until the first load finishes. onCallBack then enables pull-down,
        // and pull-up as well while more pages may exist.
        pull_refresh_lv.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * On the string event "user_login", reloads the quota and fetches a page at the current offset
     * without clearing dataList.
     */
    public void onEvent(String event){
        if("user_login".equals(event)){
            getTimeOff();
            loadData();
        }
    }

    private void getTimeOff(){
        // Requests usage totals for service type ST0002 and shows them in the TimeOffView.
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getServiceUseInfo?serviceType="+"ST0002", new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String time = "-";
                    JSONObject jo = new JSONObject(responseInfo.result);
                    // Without validDate the expiry shown stays as "-".
                    if(jo.has("validDate"))
                        time = TimeUtils.format(TimeUtils.formatServerTime(jo.optString("validDate")), "yyyy.MM.dd");
                    // The first count adds the used and in-use totals. For example,
                    // usedAmounttotal 2, usingAmounttotal 1 and remainAmounttotal 4 show 3 and 4,
                    // with the unit taken from serviceTypeUnit or the default. Missing counts read
                    // as 0.
                    time_off_v.setCount(String.valueOf(jo.optInt("usedAmounttotal", 0) + jo.optInt("usingAmounttotal", 0)),
                            String.valueOf(jo.optInt("remainAmounttotal", 0)), jo.optString("serviceTypeUnit", "份"), time);
                } catch (Exception e) {
                    // Malformed JSON, or a time that fails to format, leaves the view unchanged.
                    e.printStackTrace();
                }
            }

        });
    }

    private void loadData(){
        // The offset is taken when the request is built. For example, with 20 rows loaded it asks
        // for skip=20 and a limit of EACH_PAGE_NUM.
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/app/letter/list?skip=" + dataList.size() + "&limit=" + AppConfig.EACH_PAGE_NUM, new HttpUtils.RequestCallback() {
            // Set when a page after the loaded rows comes back empty.
            boolean noMore;

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                Gson gson = JsonUtils.getGson();
                List<LawyerLetter> list = gson.fromJson(JsonUtils.getItems(response.result), new TypeToken<List<LawyerLetter>>(){}.getType());
                // An empty page with no rows loaded means there are no letters at all; with rows
                // already loaded, it marks the end of paging.
                if(list == null || list.isEmpty()){
                    if(dataList.isEmpty()){
                        showToast("暂时没有律师函");
                    }else{
                        showToast("没有更多律师函");
                        pull_refresh_lv.onRefreshComplete();
                        noMore = true;
                        pull_refresh_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }else {
                    // New rows are appended, so the next call's skip grows by the number of rows
                    // returned.
                    dataList.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String msg, boolean netNoconnected) {
                if(!netNoconnected) {
                    // The message depends on whether this was a first load or a load of more rows.
                    showToast(dataList.isEmpty() ? "获取失败，请重试":"获取更多失败，请重试");
                }
            }

            @Override
            public void onCallBack() {
                // Ends any running pull animation and swaps the loading text for the no-letters
                // message, which is only visible while dataList is empty.
                pull_refresh_lv.onRefreshComplete();
                loadingEmptyView.setParams(false, "暂时没有律师函");
                // After the last page only refresh stays.
                if(dataList.isEmpty() || noMore){
                    pull_refresh_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }else{
                    pull_refresh_lv.setMode(PullToRefreshBase.Mode.BOTH);
                }
            }
        });
    }

    /**
     * Renders dataList rows directly. Rows are recycled through convertView, so the branches below
     * set every text and both click listeners, and no row keeps values from a letter shown
     * earlier.
     */
    class LawerLetterAdapter extends BaseAdapter{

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
            ViewHolder vh = null;
            // Child views are looked up and cached once per new row; recycled rows reuse the
            // holder stored in the tag.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.item_send_lawer_letter, parent, false);
                vh = new ViewHolder();
                vh.title_tv = (TextView) convertView.findViewById(R.id.title_tv_lvshi);
                vh.time1_tv = (TextView) convertView.findViewById(R.id.time1_tv_lvshi);
                vh.time2_tv = (TextView) convertView.findViewById(R.id.time2_tv_lvshi);
                vh.op1_tv = (TextView) convertView.findViewById(R.id.op1_tv_lvshi);
                vh.op2_tv = (TextView) convertView.findViewById(R.id.op2_tv_lvshi);
                vh.redImg = convertView.findViewById(R.id.red_button_image_lvshi);
                convertView.setTag(vh);
            }else{
                vh = (ViewHolder) convertView.getTag();
            }

            final LawyerLetter item = (LawyerLetter) getItem(position);
            // For type CT0001 the title is the corporate field, falling back to represents when
            // empty. Other types use represents, falling back to name.
            if("CT0001".equals(item.type)){
                vh.title_tv.setText(TextUtils.isEmpty(item.corporate) ? item.represents:item.corporate);
            }else{
                vh.title_tv.setText(TextUtils.isEmpty(item.represents) ? item.name:item.represents);
            }
            vh.time1_tv.setText("提交时间：" + TimeUtils.format(TimeUtils.formatServerTime(item.createAt), "yyyy-MM-dd HH:mm"));
            // This completion time is replaced in every status branch below.
            vh.time2_tv.setText("完成时间：" + TimeUtils.format(TimeUtils.formatServerTime(item.completeAt), "yyyy-MM-dd HH:mm"));
            // Each status code sets both action labels and the second time line. LS0003 clears the
            // line, and any status not listed, such as LS0005, shows updateAt.
            if("LS0001".equals(item.status)){
                vh.op1_tv.setText("提交");
                vh.op2_tv.setText("更新");
                vh.time2_tv.setText("预计完成时间：两个工作日内");
            }else if("LS0002".equals(item.status)){
                vh.op1_tv.setText("起草");
                vh.op2_tv.setText("更新");
                vh.time2_tv.setText("预计完成时间：两个工作日内");
            }else if("LS0003".equals(item.status)){
                vh.op1_tv.setText("确认");
                vh.op2_tv.setText("查看");
                vh.time2_tv.setText("");
            }else if("LS0004".equals(item.status)){
                vh.op1_tv.setText("投递");
                vh.op2_tv.setText("查看");
                vh.time2_tv.setText("预计完成时间：两个工作日内");
            }else{
                vh.op1_tv.setText("邮寄凭证");
                vh.op2_tv.setText("查看");
                vh.time2_tv.setText(TimeUtils.format(TimeUtils.formatServerTime(item.updateAt), "yyyy-MM-dd HH:mm"));
            }

            // A readFlag of "0" shows the red marker; any other value, including null, hides it.
            if("0".equals(item.readFlag)){
                vh.redImg.setVisibility(View.VISIBLE);
            }else{
                vh.redImg.setVisibility(View.GONE);
            }

            // For LS0005 the first action opens the first attached document through the download
            // URL in an outside viewer. For any other status it opens the progress screen with the
            // letter id.
            if("LS0005".equals(item.status )){
                vh.op1_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            it.setData(Uri.parse(AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + item.document.get(0).fileId));
                            startActivity(it);
                        }catch (Exception e){
                            showToast("文件不存在");
                        }
                    }
                });
            }else {
                vh.op1_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(LawyerLetterProgressActivity.class, "letter_id", item._id);
                    }
                });
            }
            // Statuses LS0001 and LS0002 open the edit screen; isPersional is true for every type
            // except CT0001.
            if("LS0001".equals(item.status ) || "LS0002".equals(item.status)){
                vh.op2_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LawyerLetterAcvitity.this, LawyerLetterSendEditAcvitity.class);
                        intent.putExtra("isPersional", !"CT0001".equals(item.type));
                        intent.putExtra("letterId", item._id);
                        startActivity(intent);
                    }
                });
            }else if("LS0003".equals(item.status)){
                vh.op2_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The bottom dialog is shared by all rows, so its items and listener are
                        // set again on each tap to bind the tapped letter.
                        if(fileDialog == null){
                            fileDialog = new BottomDialog(LawyerLetterAcvitity.this);
                        }
                        fileDialog.setItems(new String[]{"确认发送", "提出异议", "查看文档"});
                        fileDialog.setOnClickListener(new BottomDialog.OnClickListener() {
                            @Override
                            public void onClick(BottomDialog dialog, int which, Object tag) {
                                dialog.dismiss();
                                // Index 0 confirms sending: it PUTs a JSON body holding the letter
                                // id and, on success, reloads the list from the first page and
                                // refreshes the counts.
                                if(which == 0){
                                    RequestParams params = new RequestParams();
                                    String json = "{\"id\":\""+item._id+"\"}";
                                    try {
                                        params.setBodyEntity(new StringEntity(json, "utf-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    params.addHeader("Content-Type", "application/json;charset=UTF-8");
                                    HttpUtils.put(AppConfig.URL_ROOT_HTTPS + "/letter/confirm", params, new HttpUtils.RequestCallback() {
                                        @Override
                                        public void onSuccess(ResponseInfo<String> content) {
                                            showToast("请求成功");
                                            dataList.clear();
                                            adapter.notifyDataSetChanged();
                                            loadData();
                                            getTimeOff();
                                        }

                                        @Override
                                        public void onFailure(String msg, boolean netNoconnected) {
                                            if(!netNoconnected) {
                                                showToast("请求失败，请重试");
                                            }
                                        }
                                    });
                                }
                                // Index 1 opens the shared service call dialog; index 2 opens the
                                // first document the same way the download action does.
                                if(which == 1){
                                    if(callDialog == null){
                                        callDialog = new ServiceCallDialog(LawyerLetterAcvitity.this);
                                    }
                                    callDialog.show();
                                }
                                if(which == 2){
                                    try{
                                        Intent it = new Intent(Intent.ACTION_VIEW);
                                        it.setData(Uri.parse(AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + item.document.get(0).fileId));
                                        startActivity(it);
                                    }catch (Exception e){
                                        showToast("文件不存在");
                                    }
                                }
                            }
                        });
                        fileDialog.show();
                    }
                });
            }else{
                // Any other status first sends a PUT to getDetail and then, without waiting for
                // it, opens the first document. The list and counts reload from the first page
                // once the PUT succeeds.
                vh.op2_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HttpUtils.put(AppConfig.URL_ROOT_HTTPS + "/letter/getDetail?id=" + item._id, null, new HttpUtils.RequestCallback() {
                            @Override
                            public void onSuccess(ResponseInfo<String> content) {
                                dataList.clear();
                                adapter.notifyDataSetChanged();
                                loadData();
                                getTimeOff();
                            }
                        });
                        try{
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            it.setData(Uri.parse(AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + item.document.get(0).fileId));
                            startActivity(it);
                        }catch (Exception e){
                            showToast("文件不存在");
                        }
                    }
                });
            }

            return convertView;
        }

        /**
         * Holds the six views looked up once when a row is inflated.
         */
        class ViewHolder{
            TextView title_tv;
            TextView time1_tv;
            TextView time2_tv;
            TextView op1_tv;
            TextView op2_tv;
            View redImg;
        }
    }

}
