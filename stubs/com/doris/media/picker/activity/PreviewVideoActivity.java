// A replacement for the media picker library's video preview screen: plays the file named by the parameter.
// Started as PreviewVideoActivity.n.a(context, parameter).
package com.doris.media.picker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.doris.media.picker.model.MediaPickerPreviewParameter;

public class PreviewVideoActivity extends Activity {
    public static final String PARAMETER = "MediaPickerPreviewParameter";
    public static final Starter n = new Starter();

    public static final class Starter {
        public void a(Context context, MediaPickerPreviewParameter parameter) {
            Intent intent = new Intent(context, PreviewVideoActivity.class).putExtra(PARAMETER, parameter);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        setContentView(root);
        MediaPickerPreviewParameter parameter = (MediaPickerPreviewParameter) getIntent().getSerializableExtra(PARAMETER);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(parameter.path);
        videoView.start();
    }
}
