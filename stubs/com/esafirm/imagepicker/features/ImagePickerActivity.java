/*
 * Stand-in for the esafirm image picker's screen (the library is not served here). It lets the user
 * choose images on the device through the system picker, one or several as the config's mode says,
 * at most the config's limit, and returns them as the in-tree imagepicker.ImagePicker reads them:
 * Image parcelables under "selectedImages". The config comes under its class's simple name.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;

public class ImagePickerActivity extends Activity {

    private static final int REQUEST_PICK = 1;
    private static final int SINGLE_MODE = 1;

    private ImagePickerConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ImagePickerConfig) getIntent().getSerializableExtra(ImagePickerConfig.class.getSimpleName());
        if (savedInstanceState != null) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config == null || config.getMode() != SINGLE_MODE);
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        int limit = config == null ? 0 : config.getLimit();
        if (config != null && config.getMode() == SINGLE_MODE) {
            limit = 1;
        }
        ArrayList<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            if (limit > 0 && images.size() == limit) {
                break;
            }
            images.add(new Image(uri, pathOf(uri)));
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra("selectedImages", images);
        setResult(RESULT_OK, result);
        finish();
    }

    /** A file uri's path; for a content uri its display name, or the uri itself if it has none. */
    private String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // no display name to be had; the uri stands as the path
        }
        return uri.toString();
    }
}
