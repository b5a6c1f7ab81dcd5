/*
 * Shows one image full screen after it is opened from a thumbnail. The thumbnail's location and
 * size arrive as Intent extras, so SmoothImageView can animate between the thumbnail and full
 * screen. PhotoViewAttacher adds zoom and tap handling. If the "url" extra contains "http", Glide
 * loads it into a custom ViewTarget: the progress layout is hidden on success, and on failure the
 * screen closes after 800 ms. A photo tap runs transformOut and finishes only when the
 * out-transform completes; onPause then suppresses the window exit animation.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.view.SmoothImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 *  全屏显示图片
 */
public class ShowImageActivity extends Activity {

    private final String TAG = "ShowImageActivity";
    private SmoothImageView show_imageview;
    private PhotoViewAttacher mAttacher;
    private LinearLayout show_layout;
    private ProgressBar show_progess;
    private TextView show_num;
    private int mLocationX;
    private int mLocationY;
    private int mWidth;
    private int mHeight;
    private Resources res;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res=getResources();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_show_image);
        //友盟集成
        PushAgent.getInstance(this).onAppStart();
        show_imageview = (SmoothImageView) findViewById(R.id.show_imageview);
        show_layout = (LinearLayout) findViewById(R.id.show_layout);
        show_progess = (ProgressBar) findViewById(R.id.show_progess);
        show_num = (TextView) findViewById(R.id.show_num);
        Intent intent=getIntent();
        // Missing extras default to 0 for position and size.
        mLocationX = intent.getIntExtra("locationX", 0);
        mLocationY = intent.getIntExtra("locationY", 0);
        mWidth = intent.getIntExtra("width", 0);
        mHeight = intent.getIntExtra("height", 0);
        //传递他们的绝对位置
        show_imageview.setOriginalInfo(mWidth, mHeight, mLocationX, mLocationY);
        mAttacher = new PhotoViewAttacher(show_imageview);
        // A plain view click finishes straight away, without the transform-out animation used by
        // the photo tap below.
        show_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra("url");
        // The url extra must be present; a value without "http" skips loading and leaves the
        // progress layout hidden.
        if (url.contains("http")) {
            //开启动画
            show_layout.setVisibility(View.VISIBLE);
            // A custom target, so the code itself sets the drawable, hides the progress layout and
            // refreshes the attacher.
            ViewTarget viewTarget = new ViewTarget<SmoothImageView, GlideDrawable>(show_imageview) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    LogUtil.i(TAG, "加载完成");
                    show_layout.setVisibility(View.INVISIBLE);
                    show_imageview.setImageDrawable(resource.getCurrent());
                    // The attacher must recompute its zoom matrix whenever the drawable changes,
                    // or scaling would use the old image size.
                    mAttacher.update();
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    ToastUtil.getShortToast(getApplicationContext(), R.string.photoerror);
                    // errorDrawable is the head_bg image set through .error() below; it is shown
                    // for 800 ms before the activity closes.
                    show_imageview.setImageDrawable(errorDrawable.getCurrent());
                    show_layout.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 800);
                }
            };
            // The application context ties the load to the application rather than this activity.
            // dontAnimate skips Glide's crossfade, and DiskCacheStrategy.ALL caches both the
            // source and the resized image.
            Glide.with(getApplicationContext())
                    .load(url)
                    .dontAnimate()
                    .fitCenter()
                    .error(R.mipmap.head_bg)
                    .placeholder(R.mipmap.head_bg)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewTarget);
        }
        //对外提供一个PhotoTap的点击事件
        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // The listener is replaced on every tap and is only needed for the exit animation
                // started just below.
                show_imageview.setOnTransformListener(new com.zalvavex.powerplate.view.SmoothImageView.TransformListener() {
                    @Override
                    public void onTransformComplete(int mode) {
                        //只响应退出时的时间
                        if (mode == SmoothImageView.STATE_TRANSFORM_OUT) {
                            finish();
                        }
                    }
                });
                show_imageview.transformOut();
            }
        });

        //解决Activity刚开启时，SmoothImageView无法显示源图片的问题
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                show_imageview.invalidate();
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies only when finishing, so the system exit animation does not play after
        // SmoothImageView's own transform-out.
        if (isFinishing()) {
            overridePendingTransition(0, 0);
        }
        MobclickAgent.onPause(this);
    }

}
