package com.lanvevan.tracker.ui.common;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * One picture at full size (a device's picture, a portrait, an installation photo). The extra
 * "path" is a URL or a file path; a tap anywhere closes the screen.
 */
public class ImageShowActivity extends BaseActivity {

    private String path = "";

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_image_show);
        if (getIntent() != null && getIntent().getStringExtra("path") != null) {
            path = getIntent().getStringExtra("path").trim();
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        ImageView imageView = (ImageView) findViewById(R.id.iv_image);
        View root = findViewById(R.id.rly_image);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        root.setOnClickListener(close);
        imageView.setOnClickListener(close);

        if (TextUtils.isEmpty(path)) {
            findViewById(R.id.tv_no_image).setVisibility(View.VISIBLE);
            return;
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        imageLoader.displayImage(toImageUri(path), imageView);
    }

    /**
     * The image loader takes URIs: a plain file path becomes a file:// URI, anything with a scheme
     * (http, https, file, content) is kept.
     */
    private static String toImageUri(String path) {
        if (path.startsWith("/")) {
            return "file://" + path;
        }
        return path;
    }
}
