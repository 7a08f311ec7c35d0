/*
 * Lists the user's activated cards and hands the one the user taps back to the calling screen.
 * initViews issues a GET to /activateCard/getList and attaches OrderAdapter, and onCreate then
 * adds the item-click handler. The response's items are appended to the shared list, and the
 * adapter is told to redraw. The adapter and the click handler both read that same list by
 * position.
 */
package com.welvivio.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.welvivio.R;
import com.welvivio.app.AppConfig;
import com.welvivio.app.BaseActivity;
import com.welvivio.util.HttpUtils;
import com.welvivio.widget.CardView;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouhuiAcvitity extends BaseActivity {

    /**
     * Filled only by the request callback, so its positions match the list rows.
     */
    List<JSONObject> list = new ArrayList<JSONObject>();

    @ViewInject(R.id.listview)
    ListView listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youhui);

        initViews();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen card is written onto the intent that launched this screen and
                // returned with RESULT_OK, with _id placed under both id and cardId. If a key is
                // missing, the catch skips the remaining extras, but the result is still returned
                // and the screen finishes.
                JSONObject json = list.get(position);
                try {
                    getIntent().putExtra("id", json.getString("_id"));
                    getIntent().putExtra("cardId", json.getString("_id"));
                    getIntent().putExtra("couponInfo", json.getInt("couponInfo"));
                    getIntent().putExtra("couponType", json.getString("couponType"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setResult(RESULT_OK, getIntent());
                finish();

            }
        });
    }


    private void initViews() {
        HttpUtils.get(AppConfig.URL_ROOT_HTTPS + "/activateCard/getList",
                new HttpUtils.RequestCallback() {
                    @Override
                    public void onSuccess(ResponseInfo<String> response) {

                        try {
                            JSONObject jo = new JSONObject(response.result);
                            JSONArray arr = jo.getJSONArray("items");
                            for (int i = 0; i < arr.length(); i++) {
                                list.add(arr.getJSONObject(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
                    }
                }
        );
        // The adapter is attached after the request is issued, and the callback reaches it through
        // listview.getAdapter() to call notifyDataSetChanged.
        listview.setAdapter(new OrderAdapter());
    }

    @OnClick(R.id.btn_back)
    public void back(View v) {
        onBackPressed();
    }

    class OrderAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // Recycled rows are reused, and youhui_lv must inflate to a CardView because of the
            // cast below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.youhui_lv, parent, false);
            }

            JSONObject item = (JSONObject) getItem(position);

            // The fourth argument is true whenever valid is not 1, including when the key is
            // absent, because optInt then falls back to 0.
            try {
                ((CardView)convertView).setParams(item.getInt("couponInfo"),
                        item.getString("cardId"),
                        item.getString("createAt"),
                        item.optInt("valid",0) != 1,
                        item.getString("couponType"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

}
