/*
 * Shows one image from the "url" argument full screen, zoomable through a PhotoViewAttacher on a
 * SmoothImageView. The view is given the thumbnail's size and position from the arguments, so with
 * "open" true it animates in from there. A tap animates it back out and finishes the host activity
 * once that transition completes. onCreateView builds the view and the attacher, then
 * onActivityCreated loads the URL with Glide into a target that refreshes the attacher when the
 * drawable arrives.
 */
package com.zalvavex.powerplate.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.view.SmoothImageView;
import com.umeng.analytics.MobclickAgent;

import uk.co.senab.photoview.PhotoViewAttacher;

//图片详情页
public class ImageDetailFragment extends Fragment {
    private String mImageUrl;
    private SmoothImageView mImageView;
    private ProgressBar progressBar;
    private PhotoViewAttacher mAttacher;
    private int mLocationX;
    private int mLocationY;
    private int mWidth;
    private int mHeight;
    private Resources res;
    /**
     * Read from the "open" argument; when true, the in transition runs as soon as the view is
     * created.
     */
    private boolean firstopen;
    private final String TAG = "ImageDetailFragment";
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
	}

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        res = getResources();
        mImageUrl = bundle.getString("url");
        firstopen = bundle.getBoolean("open");
        View v=inflater.inflate(R.layout.fragment_image_detail, container, false);
        mImageView = (SmoothImageView) v.findViewById(R.id.image);
        mLocationX=bundle.getInt("locationX");
        mLocationY=bundle.getInt("locationY");
        mWidth=bundle.getInt("width");
        mHeight=bundle.getInt("height");
        // The source image's width, height and screen location define where the in transition
        // starts and where the out transition ends.
        mImageView.setOriginalInfo(mWidth, mHeight, mLocationX, mLocationY);
        // Runs the animation from the thumbnail's position only when "open" is set; otherwise the
        // image simply appears in place.
        if (firstopen)
        mImageView.transformIn();
        mAttacher = new PhotoViewAttacher(mImageView);
        // A tap registers the completion listener and then starts the out transition, so the
        // activity finishes only after the transform reports STATE_TRANSFORM_OUT.
        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View arg0, float arg1, float arg2) {
                mImageView.setOnTransformListener(new SmoothImageView.TransformListener() {
                    @Override
                    public void onTransformComplete(int mode) {
                        if (mode == SmoothImageView.STATE_TRANSFORM_OUT){
                            getActivity().finish();
                        }
                    }
                });
                    mImageView.transformOut();
            }
        });
        progressBar=(ProgressBar) v.findViewById(R.id.loading);
        return v;
	}

    private void showLocalImage(){
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After setting the drawable, this target calls mAttacher.update() so the zoom matrix is
        // recomputed for the new image size. It relies on onCreateView having created mImageView
        // and mAttacher.
        ViewTarget viewTarget = new ViewTarget<SmoothImageView, GlideDrawable>(mImageView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                mImageView.setImageDrawable(resource.getCurrent());
                mAttacher.update();
            }
        };

        // dontAnimate sets the drawable without Glide's crossfade, and head_bg is shown both while
        // loading and on failure. DiskCacheStrategy.ALL keeps both the source and the resized
        // image on disk.
        Glide.with(getActivity()).load(mImageUrl).dontAnimate().fitCenter().error(R.mipmap.head_bg)
                .placeholder(R.mipmap.head_bg).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewTarget);

	}
}
