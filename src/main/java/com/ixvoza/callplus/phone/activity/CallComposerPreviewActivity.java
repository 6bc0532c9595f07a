/*
 * Shows a preview screen built entirely from intent extras: an importance marker, a subject, a
 * photo URI and an optional pair of doubles for a map image. Each section's visibility depends on
 * whether its extra is present. The spacer and overlay are then toggled from those same flags. The
 * OK and cancel buttons only set RESULT_OK or RESULT_CANCELED and finish, so the caller acts on
 * the result code.
 */
package com.ixvoza.callplus.phone.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.CustomImageLoader;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.LocationUtils;

public class CallComposerPreviewActivity extends Activity {

    /**
     * Keys for the extras the caller puts in the launching intent.
     */
    public static final String NUMBER = "NUMBER";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String SUBJECT = "SUBJECT";
    public static final String IMPORTANT = "IMPORTANT";
    public static final String ADDRESS = "ADDRESS";
    public static final String PHOTO = "PHOTO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_composer_preview);
        String number = getIntent().getStringExtra(CallComposerPreviewActivity.NUMBER);
        String name = null;
        if(getIntent().getStringExtra(CallComposerPreviewActivity.DISPLAY_NAME) != null)
	        name = getIntent().getStringExtra(CallComposerPreviewActivity.DISPLAY_NAME);
        String subject = getIntent().getStringExtra(CallComposerPreviewActivity.SUBJECT);
        TextView callersNameTV = (TextView) findViewById(R.id.c_composer_preview_name);
        // The name field shows a fixed string resource rather than the number or name extras.
        callersNameTV.setText(getString(R.string.c_preview_callers_name));

        //
        // Importance
        //
        boolean isImportantEnabled = getIntent().getBooleanExtra(CallComposerPreviewActivity.IMPORTANT, false);
        // A missing IMPORTANT extra defaults to false, which hides the marker.
        findViewById(R.id.c_composer_preview_importance).setVisibility(isImportantEnabled ? View.VISIBLE : View.GONE);

        //
        // Subject
        //
        if (!TextUtils.isEmpty(subject)) {
            // Shown only for a non-empty subject; otherwise the view keeps its visibility from the
            // layout. The subject is substituted into a string resource and rendered as HTML.
            TextView subjectView = (TextView) findViewById(R.id.c_composer_preview_subject);
            subjectView.setVisibility(View.VISIBLE);
            subjectView.setText(Html.fromHtml(getString(R.string.c_call_subject_prefix_plus, subject)));
        }

        //
        // Preview photo
        //
        DBUtils.loadThumb(this, null, null, (ImageView) findViewById(R.id.c_composer_preview_avatar), null);
        boolean isPhotoAvailable = false;
        // The photo extra is a URI string; a missing or empty value hides the photo container.
        if(!TextUtils.isEmpty(getIntent().getStringExtra(CallComposerPreviewActivity.PHOTO))){
            ImageView previewImageView = ((ImageView) findViewById(R.id.c_composer_preview_photo_image));
            previewImageView.setImageURI(Uri.parse(getIntent().getStringExtra(CallComposerPreviewActivity.PHOTO)));
            isPhotoAvailable = true;
        }
        findViewById(R.id.c_composer_preview_photo).setVisibility(isPhotoAvailable ? View.VISIBLE : View.GONE);

        //
        // Preview map
        //
        boolean isMapShown = false;
        // Elements 0 and 1 are read, so a non-null array must have at least two entries.
        if (getIntent().getDoubleArrayExtra(CallComposerPreviewActivity.ADDRESS) != null) {
            isMapShown = setLocation(new Pair<Double, Double>(getIntent().getDoubleArrayExtra(
                    CallComposerPreviewActivity.ADDRESS)[0], getIntent().getDoubleArrayExtra(
                    CallComposerPreviewActivity.ADDRESS)[1]));
        }
        findViewById(R.id.c_composer_preview_map).setVisibility(isMapShown ? View.VISIBLE : View.GONE);

        //
        // Spacer
        //
        if(isPhotoAvailable && isMapShown){
            // The spacer is shown only when both photo and map are visible, and hidden when
            // exactly one is. With neither, it keeps its layout default.
            findViewById(R.id.c_composer_preview_spacer).setVisibility(View.VISIBLE);
        }else if(isPhotoAvailable && !isMapShown || !isPhotoAvailable && isMapShown){
            findViewById(R.id.c_composer_preview_spacer).setVisibility(View.GONE);
        }

        //
        // Overlay
        if(TextUtils.isEmpty(subject) && !isImportantEnabled && !isPhotoAvailable && !isMapShown){
            // The overlay is hidden only when no subject, marker, photo or map is shown; otherwise
            // it keeps its layout default.
            findViewById(R.id.c_composer_preview_overlay).setVisibility(View.GONE);
        }

        findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Returns true, and starts loading the map image, only when both values are non-null and pass
     * DBUtils.isValidLocation. The URL comes from LocationUtils and is fetched by the
     * NetworkImageView through the custom image loader.
     */
    private boolean setLocation(Pair<Double, Double> location) {
        boolean isMapShown;
        if (location != null && location.first != null && location.second != null && DBUtils.isValidLocation(location.first, location.second)) {
            CustomImageLoader imageLoaderForTheLocation = LocationUtils.getImageLoaderForTheLocation(this);
            final String imageUrlForTheLocation = LocationUtils.getImageUrlForTheLocation(location);
            ((NetworkImageView) findViewById(R.id.c_composer_preview_map_image)).setImageUrl(imageUrlForTheLocation, imageLoaderForTheLocation);
            isMapShown = true;
        } else {
            isMapShown = false;
        }
        return isMapShown;
    }

}
