/*
 * Lists contract-drafting records for service type ST0003 in a pull-to-refresh list. It also shows
 * a usage summary for that service and decides what the button for a new draft does from the
 * remaining service count. Rows are fetched page by page into dataList, whose size is the skip
 * offset of the next request. After each response the list's refresh mode is reset, so pull-up
 * paging is offered only while more pages may exist. onResume clears dataList and refetches from
 * the start, and the inner adapter renders finished and in-progress records with separate layouts
 * whose buttons open downloads, a file picker or an editing screen.
 */
package com.welvivio.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.app.DataHolder;
import com.welvivio.entity.Attach;
import com.welvivio.entity.LawFile;
import com.welvivio.entity.SmartAgreement;
import com.welvivio.util.HttpUtils;
import com.welvivio.util.JsonUtils;
import com.welvivio.util.TimeUtils;
import com.welvivio.widget.BaseDialog;
import com.welvivio.widget.BottomDialog;
import com.welvivio.widget.LoadingEmptyView;
import com.welvivio.widget.OneButtonDialog;
import com.welvivio.widget.TimeOffView;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SmartAgreementAcvitity extends BaseActivity
{
    @ViewInject(R.id.pull_refresh_lv)
    PullToRefreshListView pull_refresh_lv;
    @ViewInject(R.id.time_off_v)
    TimeOffView time_off_v;
    /**
     * Its text doubles as state: once it holds the purchase label, the click handler opens the
     * purchase screen instead of checking the remaining count.
     */
    @ViewInject(R.id.select_tv)
    TextView select_tv;

    BaseAdapter adapter;
    LoadingEmptyView loadingEmptyView;

    /**
     * Rows loaded so far, in server order; its size is the skip offset of the next page, so it
     * must be cleared before refetching from the start.
     */
    List<SmartAgreement> dataList = new ArrayList<SmartAgreement>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_agreement);

        initViews();

        // When logged out, the usage summary is not requested and the empty view's loading text is
        // replaced with a not-logged-in message.
        if (DataHolder.getInstance().isLogin())
        {
            getTimeOff();
        }
        else
        {
            loadingEmptyView.setParams(false, "您尚未登录，请先登录吧");
        }
        if (DataHolder.getInstance().isLogin(this))
        {

            // Asks how many ST0003 uses remain; a body that is not an integer leaves left at 0,
            // which counts as none. For example a body "3" keeps the default label, while "0" or
            // "abc" switches it to the purchase label.
            HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getValidServiceAmount?userId=" + DataHolder.getInstance().getUser()._id + "&serviceType=" + "ST0003", new HttpUtils.RequestCallback()
            {
                @Override
                public void onSuccess(ResponseInfo<String> response)
                {
                    int left = 0;
                    try
                    {
                        left = Integer.valueOf(response.result);
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                    if (!isFinishing() && left <= 0)
                    {
                        select_tv.setText("购买");
                    }
                }

                // A failed query leaves the button label unchanged.
                @Override
                public void onFailure(String error, boolean catched)
                {

                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The list is refetched below, so the shared change flag is reset on every resume.
        DataHolder.getInstance().isSmartAgreementChanged = false;

        // Clearing first makes loadData request skip=0, so resume reloads the first page rather
        // than appending; notifying the adapter empties the list on screen before the response
        // arrives.
        dataList.clear();
        adapter.notifyDataSetChanged();
        loadData();
        // Runs on every resume without the login check that guards the call in onCreate.
        getTimeOff();
    }

    @OnClick(R.id.back_iv)
    public void back(View view)
    {
        onBackPressed();
    }

    @OnClick(R.id.select_tv)
    public void gotoSmartAgreementSelect(View view)
    {
        if (DataHolder.getInstance().isLogin(this))
        {
            // The label set in onCreate picks the path: the purchase label opens the purchase
            // screen for ST0003, otherwise doCheck queries the count again before opening the
            // selection screen.
            if (select_tv.getText().toString().equals("购买"))
            {
                Intent it = new Intent(this, BuySubpackageActivity.class);
                it.putExtra("service_type", "ST0003");
                it.putExtra("service_name", "合同起草");
                startActivity(it);
            }
            else
            {
                doCheck();
            }

        }
    }

    /**
     * Created on the first no-remaining result and reused afterwards, so its message is set only
     * once.
     */
    BaseDialog dialog;

    /**
     * Rechecks the remaining count at click time, since the label is set only in onCreate and may
     * be stale.
     */
    private void doCheck()
    {
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getValidServiceAmount?userId=" + DataHolder.getInstance().getUser()._id + "&serviceType=" + "ST0003", new HttpUtils.RequestCallback()
        {
            @Override
            public void onSuccess(ResponseInfo<String> response)
            {
                int left = 0;
                try
                {
                    left = Integer.valueOf(response.result);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }

                if (!isFinishing())
                {
                    if (left > 0)
                    {
                        startActivity(SmartAgreementSelectAcvitity.class);
                    }
                    else
                    {
                        // Routes a zero or unparsable count into the failure handler with catched
                        // false, so it shows the same dialog as an uncaught request failure.
                        onFailure(null, false);
                    }
                }
            }

            @Override
            public void onFailure(String error, boolean catched)
            {
                // Failures flagged as caught show nothing here; any other failure, including the
                // zero-count case above, shows the no-remaining dialog.
                if (!catched)
                {
                    if (dialog == null)
                    {
                        dialog = new OneButtonDialog(SmartAgreementAcvitity.this);
                        dialog.setMessageText("合同起草服务已没有剩余数量");
                    }
                    dialog.show();
                }
            }
        });
    }

    private void initViews()
    {
        adapter = new AgreementAdapter();
        pull_refresh_lv.setAdapter(adapter);

        pull_refresh_lv.setOnRefreshListener(new OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Pull-down restarts from skip=0; pull-up keeps dataList so the next page starts
                // after the rows already loaded.
                dataList.clear();
                adapter.notifyDataSetChanged();

                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {

                loadData();

            }
        });

        // The empty view starts in its loading state; loadData's completion callback switches it
        // to the no-records message.
        loadingEmptyView = new LoadingEmptyView(SmartAgreementAcvitity.this, true, "正在获取内容...");
        pull_refresh_lv.setEmptyView(loadingEmptyView);
        // Refresh gestures stay off until a load completes and onCallBack picks a mode.
        pull_refresh_lv.setMode(Mode.DISABLED);

    }



    /**
     * On the login event tag, refreshes the summary and calls loadData without clearing dataList,
     * so any rows already present decide the skip offset.
     */
    public void onEvent(String eventTag)
    {
        if ("user_login".equals(eventTag))
        {
            getTimeOff();
            loadData();
        }
    }

    private void getTimeOff()
    {

        // The used figure sums the used and in-use totals: used 2, in-use 1 and remaining 5 show 3
        // used and 5 left. Missing fields count as 0, the unit falls back to a fixed default, and
        // the date shows "-" when validDate is absent.
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/service/getServiceUseInfo?serviceType=" + "ST0003", new HttpUtils.RequestCallback()
        {
            @Override
            public void onSuccess(ResponseInfo<String> response)
            {
                try
                {
                    JSONObject jo = new JSONObject(response.result);

                    String time = "-";
                    if (jo.has("validDate"))
                    {
                        time = TimeUtils.format(TimeUtils.formatServerTime(jo.optString("validDate")), "yyyy.MM.dd");
                    }

                    time_off_v.setCount(String.valueOf(jo.optInt("usedAmounttotal", 0) + jo.optInt("usingAmounttotal", 0)), String.valueOf(jo.optInt("remainAmounttotal", 0)), jo.optString("serviceTypeUnit", "份"), time);

                }
                catch (Exception e)
                {
                    // A malformed body or date leaves the summary view as it was.
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadData()
    {
        // skip is the number of rows held, so with 20 rows and a page size of 10 the request is
        // skip=20&limit=10, the third page.
        String url = new StringBuilder().append(AppConfig.URL_ROOT_HTTPS).append("/app/contract/list?skip=").append(dataList.size()).append("&limit=").append(AppConfig.EACH_PAGE_NUM).toString();

        HttpUtils.get(url, new HttpUtils.RequestCallback()
        {
            // Set when a page after the loaded rows comes back empty.
            boolean noMore;

            @Override
            public void onSuccess(ResponseInfo<String> response)
            {
                // The body passes through JsonUtils.getItems and Gson maps the result to a list of
                // SmartAgreement.
                List<SmartAgreement> list = JsonUtils.getGson().fromJson(JsonUtils.getItems(response.result), new TypeToken<List<SmartAgreement>>()
                {
                }.getType());

                if (list != null && !list.isEmpty())
                {
                    dataList.addAll(list);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    // An empty page means no records at all when nothing is loaded, or the end of
                    // the list otherwise; only the latter sets noMore.
                    if (dataList.isEmpty())
                        showToast("暂时没有合同起草");
                    else
                    {
                        showToast("没有更多合同起草");
                        pull_refresh_lv.onRefreshComplete();
                        noMore = true;
                        pull_refresh_lv.setMode(Mode.PULL_FROM_START);

                    }
                }
            }

            @Override
            public void onFailure(String error, boolean catched)
            {
                if (!catched)
                {
                    showToast(dataList.isEmpty() ? "获取失败，请重试" : "获取更多失败，请重试");
                }
            }

            // Finishes the refresh gesture and moves the empty view out of its loading state.
            // Because noMore lives on this callback object, each loadData starts with it false, so
            // a later pull-down that returns rows re-enables both directions.
            @Override
            public void onCallBack()
            {
                pull_refresh_lv.onRefreshComplete();

                loadingEmptyView.setParams(false, "暂时没有合同起草");

                // An empty list, or one whose last page has come, allows only pull-down, because
                // there is nothing to page past. Otherwise both directions are allowed.
                if (dataList.isEmpty() || noMore)
                    pull_refresh_lv.setMode(Mode.PULL_FROM_START);
                else
                    pull_refresh_lv.setMode(Mode.BOTH);
            }
        });
    }
    /**
     * Shared by every finished row's attachment button; each click replaces its items and listener
     * before showing it.
     */
    BottomDialog fileDialog;

    class AgreementAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return dataList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            // Two view types keep ListView from recycling a finished-row layout for an in-progress
            // row or the reverse, so the holder found in convertView matches the layout
            // getItemViewType picks.
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            SmartAgreement item = (SmartAgreement) getItem(position);
            return item.isFinish() ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder vh;
            if (convertView == null)
            {
                // Inflated only when no view is recycled; the layout follows the row's type, with
                // 1 meaning finished.
                convertView = getLayoutInflater().inflate(getItemViewType(position) == 1 ? R.layout.item_agreement_done : R.layout.item_agreement_ing, parent, false);

                vh = new ViewHolder();
                vh.title_tv = (TextView) convertView.findViewById(R.id.title_tv_qicao);
                vh.time_tv = (TextView) convertView.findViewById(R.id.time_tv_qicao);
                vh.op1_tv = convertView.findViewById(R.id.op1_tv_qicao);
                vh.op2_tv = convertView.findViewById(R.id.op2_tv_qicao);
                vh.op3_tv = convertView.findViewById(R.id.op3_tv_qicao);
                vh.redImg = convertView.findViewById(R.id.red_button_image_qicao);

                convertView.setTag(vh);
            }
            else
            {
                vh = (ViewHolder) convertView.getTag();
            }

            final SmartAgreement item = (SmartAgreement) getItem(position);

            String name = null;
            try
            {
                // Names arrive URL-encoded; UTF-8 is a charset every Java platform must support,
                // so the catch that leaves name null is not reached in practice.
                name = URLDecoder.decode(item.name, "utf-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            // A readFlag of "0" shows the red marker; any other value, including null, hides it.
            // Both cases set visibility because a recycled row keeps its last state.
            if ("0".equals(item.readFlag))
                vh.redImg.setVisibility(View.VISIBLE);
            else
                vh.redImg.setVisibility(View.GONE);

            vh.title_tv.setText(name);


            // Finished rows show the update time as completion time and get three buttons;
            // listeners are set on every bind so a recycled row does not keep the previous item's
            // handlers.
            if (item.isFinish())
            {
                vh.time_tv.setText("完成时间：" + TimeUtils.format(TimeUtils.formatServerTime(item.updateAt), "yyyy-MM-dd HH:mm"));

                vh.op1_tv.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Sends a get request for this contract; its response is not used here,
                        // and the download below does not depend on it.
                        HttpUtils.get(AppConfig.URL_ROOT_HTTPS+"/contract/get?id="+item._id, new HttpUtils.RequestCallback()
                        {		@SuppressLint("NewApi")
                        @Override
                        public void onSuccess(ResponseInfo<String> response)
                        {
                            super.onSuccess(response);


                        }
                        });
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        // Records whose type2 is NW2999 download their first attachment; others
                        // download the file id in item.file.
                        if (item.type2.equals("NW2999"))
                            it.setData(Uri.parse(AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + item.attaches.get(0).fileId));
                        else
                            it.setData(Uri.parse(AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + item.file));

                        startActivity(it);
                    }
                });

                vh.op2_tv.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        HttpUtils.get(AppConfig.URL_ROOT_HTTPS+"/contract/get?id="+item._id, new HttpUtils.RequestCallback()
                        {		@SuppressLint("NewApi")
                        @Override
                        public void onSuccess(ResponseInfo<String> response)
                        {
                            super.onSuccess(response);


                        }
                        });
                        // getNotice supplies the attachment this button opens; when it returns
                        // null, a toast replaces the intent.
                        Attach attach = item.getNotice();
                        if (attach == null)
                        {
                            showToast("没有风险提示文档");
                        }
                        else
                        {
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            it.setData(Uri.parse(AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + attach.id));
                            startActivity(it);
                        }
                    }
                });


                // Only attachments whose type is "attach" become picker entries; the list is
                // rebuilt on each bind and captured by the click handler below.
                final List<LawFile> lists = new ArrayList<>();
                for (Attach attachment : item.attaches)
                {
                    if ("attach".equals(attachment.type))
                    {
                        LawFile file = new LawFile();
                        file.fileId = attachment.id;
                        file.fileName = attachment.name;

                        lists.add(file);
                    }
                }
                // Hides the picker button when no such attachment exists; both cases are set
                // because the row may be recycled.
                if(lists.size()<1){
                    vh.op3_tv.setVisibility(View.GONE);
                }else{
                    vh.op3_tv.setVisibility(View.VISIBLE);
                }
                vh.op3_tv.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        HttpUtils.get(AppConfig.URL_ROOT_HTTPS+"/contract/get?id="+item._id, new HttpUtils.RequestCallback()
                        {		@SuppressLint("NewApi")
                        @Override
                        public void onSuccess(ResponseInfo<String> response)
                        {
                            super.onSuccess(response);


                        }
                        });
                        if(fileDialog==null)
                            fileDialog = new BottomDialog(SmartAgreementAcvitity.this);
                        // Items are replaced on each click because the dialog is shared across
                        // rows.
                        fileDialog.setItems(lists.toArray());
                        fileDialog.setOnClickListener(new BottomDialog.OnClickListener()
                        {
                            @Override
                            public void onClick(BottomDialog dialog, int which, Object bean)
                            {
                                dialog.dismiss();

                                Intent it = new Intent(Intent.ACTION_VIEW);
                                // bean is the chosen LawFile from the items set above.
                                it.setData(Uri.parse(AppConfig.URL_ROOT_HTTPS + "/file/download.json?fileId=" + ((LawFile) bean).fileId));
                                startActivity(it);

                            }
                        });
                        fileDialog.show();


                    }
                });

            }
            else
            {
                // In-progress rows show the creation time as draft time and wire only the first
                // button.
                vh.time_tv.setText("起草时间：" + TimeUtils.format(TimeUtils.formatServerTime(item.createAt), "yyyy-MM-dd HH:mm"));

                vh.op1_tv.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        HttpUtils.get(AppConfig.URL_ROOT_HTTPS+"/contract/get?id="+item._id, new HttpUtils.RequestCallback()
                        {		@SuppressLint("NewApi")
                            @Override
                            public void onSuccess(ResponseInfo<String> response)
                            {
                                super.onSuccess(response);


                            }
                        });
                        // NW2999 records reopen the Ding selection screen with the record's
                        // comment; others reopen the standard selection screen with the whole
                        // record for editing.
                        if(item.type2.equals("NW2999")){
                            Intent intent = new Intent(SmartAgreementAcvitity.this, SmartAgreementSelectDingAcvitity.class);

                            intent.putExtra("smartAg", item.comment);
                            startActivity(intent);
                        }
                        else{
                            Intent it = new Intent(SmartAgreementAcvitity.this, SmartAgreementSelectAcvitity.class);
                            it.putExtra("smart_info_edit", item);
                            Log.i("test", "smart_info_edit = " + String.valueOf(item));
                            startActivity(it);
                        }

                    }
                });
            }

            return convertView;
        }

        /**
         * Caches a row's views in the convertView tag so binding skips findViewById; the operation
         * views are plain Views because only their listeners and visibility are set.
         */
        class ViewHolder
        {
            TextView title_tv;
            TextView time_tv;
            View op1_tv;
            View op2_tv;
            View op3_tv;
            View redImg;
        }
    }

}
