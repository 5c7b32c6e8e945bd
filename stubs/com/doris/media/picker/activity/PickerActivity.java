// A replacement for the media picker library's picker screen: lists the videos (or images) found on the device's
// storage, newest first; tapping one selects or unselects it (at most max); 完成 returns the chosen ones.
package com.doris.media.picker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.widget.LoadingView;
import com.pelvalix.record.ing.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import g.b.a.a.h.a;

public class PickerActivity extends Activity {
    public static final String PARAMETER = "MediaPickerParameter";
    public static final String DATA = "MediaPickerData";

    private MediaPickerParameter parameter;
    private final ArrayList<MediaModel> items = new ArrayList<>();
    private final ArrayList<MediaModel> chosen = new ArrayList<>();
    private TextView doneBtn;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_activity);
        parameter = (MediaPickerParameter) getIntent().getSerializableExtra(PARAMETER);
        ((TextView) findViewById(R.id.picker_title)).setText(parameter.video ? "选择视频" : "选择图片");
        doneBtn = findViewById(R.id.picker_done);
        doneBtn.setOnClickListener(v -> {
            if (chosen.isEmpty()) return;
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(DATA, chosen));
            finish();
        });
        findViewById(R.id.picker_back).setOnClickListener(v -> finish());
        updateDone();

        RecyclerView list = findViewById(R.id.picker_list);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.picker_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                MediaModel model = items.get(position);
                Glide.with(holder.itemView).load(model.getPath()).into((ImageView) holder.itemView.findViewById(R.id.picker_thumb));
                ((TextView) holder.itemView.findViewById(R.id.picker_info)).setText(parameter.video ? model.getDurationTransform() : model.getName());
                int index = chosen.indexOf(model);
                ((TextView) holder.itemView.findViewById(R.id.picker_check)).setText(index < 0 ? "" : String.valueOf(index + 1));
                holder.itemView.setOnClickListener(v -> toggle(model));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        list.setAdapter(adapter);

        LoadingView loading = findViewById(R.id.picker_loading);
        loading.showLoading();
        new Thread(() -> {
            List<File> files = new ArrayList<>();
            collect(Environment.getExternalStorageDirectory(), parameter.video ? a.VIDEO : a.IMAGE, files);
            files.sort((x, y) -> Long.compare(y.lastModified(), x.lastModified()));
            ArrayList<MediaModel> found = new ArrayList<>();
            for (File file : files) found.add(a.model(file));
            runOnUiThread(() -> {
                items.addAll(found);
                adapter.notifyDataSetChanged();
                if (items.isEmpty()) loading.showEmpty();
                else loading.hide();
            });
        }).start();
    }

    private static void collect(File dir, List<String> types, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) collect(file, types, out);
            else if (types.contains(a.suffix(file.getName())) && file.length() > 0) out.add(file);
        }
    }

    private void toggle(MediaModel model) {
        if (!chosen.remove(model)) {
            if (chosen.size() >= parameter.max) {
                Toast.makeText(this, "最多选择" + parameter.max + "个", Toast.LENGTH_SHORT).show();
                return;
            }
            chosen.add(model);
        }
        adapter.notifyDataSetChanged();
        updateDone();
    }

    private void updateDone() {
        doneBtn.setText("完成(" + chosen.size() + "/" + parameter.max + ")");
        doneBtn.setEnabled(!chosen.isEmpty());
    }
}
