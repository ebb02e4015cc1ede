package com.nordatec;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nordatec.common.XActivity;

/**
 * Shows a photo attachment full screen, with the sender's name as the title.
 */
public class ImageActivity extends XActivity {
    public static final String ARG_URL = "ImageActivity.ARG_URL";
    public static final String ARG_NAME = "ImageActivity.ARG_NAME";

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra(ARG_NAME));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra(ARG_URL), (ImageView) findViewById(R.id.image));
    }
}
