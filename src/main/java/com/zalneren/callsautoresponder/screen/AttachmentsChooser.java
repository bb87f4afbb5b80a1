/*
 * Lets the user pick a video, image or audio item in a system picker and hands the chosen content
 * URI back to the caller. Each of the three views starts a picker through openCooserByType with
 * its own request code. onActivityResult turns that request code into the CONTENT_TYPE extra, puts
 * the URI in the activity's own starting intent and returns it as the result before finishing. A
 * non-OK result, or an OK result without data, is passed on without an intent. getPath resolves a
 * URI to a path through the MediaStore DATA column.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class AttachmentsChooser extends BaseActivity {

    private static final String TAG = "AttachmentsChooser";

    /**
     * This extra holds the request code of the picked kind: 1 video, 2 picture, 3 audio, or -1 for
     * any other request code.
     */
    public static final String CONTENT_TYPE = "ExtraType";

    private static final String TYPE_VIDEO = "video/*";
    private static final String TYPE_IMG = "image/*";
    private static final String TYPE_AUDIO = "audio/*";

    /**
     * The request codes double as the type values returned in CONTENT_TYPE.
     */
    private static final int REQ_CODE_VIDEO = 1;
    private static final int REQ_CODE_PICTURE = 2;
    private static final int REQ_CODE_AUDIO = 3;

    private View addVideoAttachment;
    private View addImageAttachment;
    private View addAudioAttachment;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    @Override
    protected void initialization(Bundle savedInstanceState) {
        if (Log.IS_LOG) {
            Log.i(TAG, "initialization");
        }

        setContentView(R.layout.attachment_chooser);

        addVideoAttachment = findViewById(R.id.video_att);
        addImageAttachment = findViewById(R.id.image_att);
        addAudioAttachment = findViewById(R.id.audio_att);

        addVideoAttachment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCooserByType(TYPE_VIDEO, getString(R.string.select_video), REQ_CODE_VIDEO);
            }
        });

        addImageAttachment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCooserByType(TYPE_IMG, getString(R.string.select_picture), REQ_CODE_PICTURE);
            }
        });

        addAudioAttachment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCooserByType(TYPE_AUDIO, getString(R.string.select_audio), REQ_CODE_AUDIO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.IS_LOG) {
            Log.i(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode + " data " + data);
        }

        // The result code is checked first; only RESULT_OK with a non-null data intent sends a URI
        // back.
        switch (resultCode) {
        case Activity.RESULT_OK:
            if (data != null) {
                Uri attachmentUri = data.getData();
                // Stays -1 when the request code matches none of the three pickers.
                int resultType = -1;

                switch (requestCode) {
                case REQ_CODE_VIDEO:
                    resultType = REQ_CODE_VIDEO;
                    break;
                case REQ_CODE_PICTURE:
                    resultType = REQ_CODE_PICTURE;
                    break;
                case REQ_CODE_AUDIO:
                    resultType = REQ_CODE_AUDIO;
                    break;
                }

                // The starting intent is reused, so any extras the caller put in come back with
                // CONTENT_TYPE and the data URI added; an image pick, for example, returns
                // CONTENT_TYPE 2 and the picked URI.
                Intent intent = getIntent();
                intent.putExtra(CONTENT_TYPE, resultType);
                intent.setData(attachmentUri);
                setResult(resultCode, intent);
                finish();
            } else {
                // RESULT_OK is passed on here, but with no intent, because the picker returned
                // none.
                setResult(resultCode);
                finish();
            }

            break;

        default:
            // Canceled or other codes are passed on unchanged and the screen closes.
            setResult(resultCode);
            finish();
            break;
        }
    }

    /**
     * Reads the DATA column of the first row of the URI's query. Returns null when the query gives
     * no cursor or no row.
     */
    public String getPath(Uri uri) {
        String path = null;

        String[] projection = { MediaStore.Images.Media.DATA };

        // managedQuery ties the cursor to this activity's lifecycle, so the cursor is not closed
        // here.
        Cursor cursor = managedQuery(uri, projection, null, null, null);

        if (cursor != null) {
            // Throws IllegalArgumentException when the query result has no DATA column.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
        }

        return path;
    }

    private void openCooserByType(String type, String cooserTitle, int requestCode) {
        if (Log.IS_LOG) {
            Log.i(TAG, "openCooserByType type " + type + " cooserTitle " + cooserTitle + " requestCode " + requestCode);
        }
        // Video uses ACTION_PICK directly and audio uses ACTION_GET_CONTENT; only the image branch
        // wraps its intent in a chooser, so the title is shown only there.
        if (TYPE_VIDEO.equals(type)) {
            Intent pickVideo = new Intent(Intent.ACTION_PICK);
            pickVideo.setType(type);
            try {
                startActivityForResult(pickVideo, requestCode);
            } catch (ActivityNotFoundException anfe) {
                if (Log.IS_LOG) {
                    Log.e(TAG, "ActivityNotFoundException ", anfe);
                }
            }
        } else if (TYPE_AUDIO.equals(type)) {
            Intent pickAudio = new Intent(Intent.ACTION_GET_CONTENT);
            pickAudio.setType(type);
            try {
                startActivityForResult(pickAudio, requestCode);
            } catch (ActivityNotFoundException anfe) {
                if (Log.IS_LOG) {
                    Log.e(TAG, "ActivityNotFoundException ", anfe);
                }
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(type);
            try {
                startActivityForResult(Intent.createChooser(intent, cooserTitle), requestCode);
            } catch (ActivityNotFoundException anfe) {
                if (Log.IS_LOG) {
                    Log.e(TAG, "ActivityNotFoundException ", anfe);
                }
            }
        }
    }
}
