/*
 * Shows a bottom sheet of recording settings: showDialog copies a RecordParams into the seek bars
 * and the orientation radio group, then shows the sheet. The confirm button posts a new
 * RecordParams built from the current controls on the default EventBus and dismisses; cancel only
 * dismisses. orientationIndex is the state shared between the radio listener, which writes it, and
 * onClick, which reads it.
 */
package com.pelvalix.record.ing.view;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.entity.RecordParams;
import com.warkiz.widget.IndicatorSeekBar;

import org.greenrobot.eventbus.EventBus;

public class HomeBottomDialog extends BottomSheetDialog implements View.OnClickListener{

    private IndicatorSeekBar ratioSb , codeSb, frameSb;
    private SeekBar voiceSb;
    private SeekBar mkfSb;
    private RadioGroup radioGroup;
    private TextView mkfTv;
    private TextView voiceTv;
    private int orientationIndex = 0;

    public HomeBottomDialog(Context context) {
        super(context);


        setContentView(R.layout.layout_home_bottom_dialog);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_query).setOnClickListener(this);


        ratioSb = (IndicatorSeekBar) findViewById(R.id.isb_ratio);
        // The ratio and frame bars get their tick labels from string arrays, the code bar keeps
        // its own, and all three post raw progress rather than label text.
        ratioSb.customTickTexts(getContext().getResources().getStringArray(R.array.ary_ratio));

        codeSb = (IndicatorSeekBar) findViewById(R.id.isb_code);

        frameSb = (IndicatorSeekBar) findViewById(R.id.isb_frame);
        frameSb.customTickTexts(getContext().getResources().getStringArray(R.array.ary_frame));


        voiceSb = (SeekBar) findViewById(R.id.voice_sb);

        mkfSb = (SeekBar) findViewById(R.id.mkf_sb);
        radioGroup = (RadioGroup) findViewById(R.id.rg);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to 0 for auto, 1 for horizontal and 2 for any other id;
                // showDialog reads the same scheme back, checking rb_vertical for any orientation
                // other than 0 or 1.
                switch (checkedId){
                    case R.id.rb_auto:
                        orientationIndex = 0;
                        break;
                    case R.id.rb_hoirzontal:
                        orientationIndex = 1;
                        break;
                    default:
                        orientationIndex = 2;
                        break;

                }
            }
        });

        mkfTv = (TextView) findViewById(R.id.tv_mkf);
        mkfSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both plain seek bars mirror their progress as a number in the label beside them.
                mkfTv.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        voiceTv = (TextView) findViewById(R.id.tv_voice);
        voiceSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                voiceTv.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });







    }

    private RecordParams params;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_query:
                // Arguments follow the order showDialog reads back through getRatio, getCodeRatio,
                // getFps, getOrientation, getSound and getMkVoice; there is no break, so
                // confirming falls through to dismiss as well.
                EventBus.getDefault().post(new RecordParams(ratioSb.getProgress(), codeSb.getProgress(), frameSb.getProgress(), orientationIndex, voiceSb.getProgress(), mkfSb.getProgress()));
            case R.id.tv_cancel:
                dismiss();
                break;
        }

    }

    /**
     * params must not be null; check() fires the radio listener, so orientationIndex is set from
     * the loaded orientation through the same mapping.
     */
    public void showDialog(RecordParams params){
        this.params = params;
        if(this.params.getOrientation() == 0){
            radioGroup.check(R.id.rb_auto);
        }else if(this.params.getOrientation() == 1){
            radioGroup.check(R.id.rb_hoirzontal);
        }else{
            radioGroup.check(R.id.rb_vertical);
        }
        ratioSb.setProgress(this.params.getRatio());
        codeSb.setProgress(this.params.getCodeRatio());
        frameSb.setProgress(this.params.getFps());
        voiceSb.setProgress(this.params.getSound());
        mkfSb.setProgress(this.params.getMkVoice());
        // The labels are set directly, because setProgress with an unchanged value does not call
        // onProgressChanged and would leave them showing an older number.
        mkfTv.setText(this.params.getMkVoice() + "");
        voiceTv.setText(this.params.getSound() + "");


        show();
    }
}
