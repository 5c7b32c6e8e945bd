// A replacement for the media picker library's MediaPickerContract: opens the picker screen with a parameter and
// reads the chosen files back as a MediaPickerResult.
package com.doris.media.picker.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.doris.media.picker.activity.PickerActivity;
import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;

import java.util.ArrayList;

public class MediaPickerContract extends ActivityResultContract<MediaPickerParameter, MediaPickerResult> {
    private int requestCode;

    @Override
    public Intent createIntent(Context context, MediaPickerParameter input) {
        requestCode = input.requestCode;
        return new Intent(context, PickerActivity.class).putExtra(PickerActivity.PARAMETER, input);
    }

    @Override
    public MediaPickerResult parseResult(int resultCode, Intent intent) {
        ArrayList<MediaModel> data = resultCode == Activity.RESULT_OK && intent != null
                ? intent.getParcelableArrayListExtra(PickerActivity.DATA) : null;
        return new MediaPickerResult(requestCode, data);
    }
}
