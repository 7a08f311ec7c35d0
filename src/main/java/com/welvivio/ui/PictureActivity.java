/*
 * Shows one image full screen from the URI passed in the "picture_uri" extra. onCreate sets the
 * no-title and fullscreen window options before content is set, then finds the views, wires
 * tap-to-close and starts the xUtils BitmapUtils load. The bitmap loads into a throwaway ImageView
 * and is copied into the zoom view in the success callback. The progress view is hidden whether
 * the load succeeds or fails. The screen finishes whenever it is paused, so it is never resumed.
 */
package com.welvivio.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welvivio.R;
import com.welvivio.app.BaseActivity;
import com.welvivio.widget.ZoomImageView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.util.LogUtils;

public class PictureActivity extends BaseActivity {
    /******************************/
    /************** UI ************/
    /******************************/
    private ZoomImageView mImageIv;

    private View mLoadingPb;

    private String mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 无标题栏，全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen is requested before setContentView, alongside the title-bar removal above.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        findView();
        initView();
        // This must come after findView, because the load callbacks write to mImageIv and
        // mLoadingPb.
        initData();
    }

    private void initData() {
        mUri = getIntent().getStringExtra("picture_uri");
        LogUtils.d(mUri);
        BitmapUtils bitmapUtils = new BitmapUtils(this);
        // The new ImageView is only a load target and is never shown; the visible image is set in
        // onLoadCompleted.
        bitmapUtils.display(new ImageView(this), mUri, new BitmapLoadCallBack<ImageView>() {

            @Override
            public void onLoadCompleted(ImageView iv, String uri, Bitmap bm,
                                        BitmapDisplayConfig config, BitmapLoadFrom from) {

                mImageIv.setImageBitmap(bm);
                mLoadingPb.setVisibility(View.GONE);
            }

            @Override
            public void onLoadFailed(ImageView iv, String uri, Drawable drawable) {
                // On failure the zoom view stays empty and a toast reports the error.
                mLoadingPb.setVisibility(View.GONE);
                showToast("加载图片失败");

            }
        });

    }

    private void initView() {
        // Any tap on the image closes the viewer.
        mImageIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing, for example by pressing Home, finishes the viewer, so returning to the app
        // shows the previous screen.
        finish();
    }

    private void findView() {
        mImageIv = (ZoomImageView) findViewById(R.id.image_iv);
        mLoadingPb = findViewById(R.id.loading_pb);

    }

}
