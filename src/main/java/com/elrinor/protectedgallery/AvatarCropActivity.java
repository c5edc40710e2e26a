/*
 * Hosts the crop view for one source image, whose Uri arrives as a parcelable extra, and decodes
 * it so its longest side is at most 2048 pixels. Confirm asks the view for the circular avatar,
 * writes it through AvatarUtil and finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED.
 * A missing Uri or an image that cannot be decoded shows a toast and finishes without setting any
 * result.
 */
package com.elrinor.protectedgallery;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 头像裁剪页：支持双指缩放与平移，
 * 圆形取景框固定居中，确认后生成圆形头像。
 */
public class AvatarCropActivity extends AppCompatActivity {

    public static final String EXTRA_URI = "avatar_source_uri";

    /** 解码大图时允许的最长边，避免内存压力 */
    private static final int DECODE_MAX_SIDE = 2048;

    private AvatarCropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_crop);

        cropView = findViewById(R.id.cropView);

        // The typed getParcelableExtra overload only exists from API 33, so older releases use the
        // untyped form.
        Uri sourceUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? getIntent().getParcelableExtra(EXTRA_URI, Uri.class)
                : getIntent().getParcelableExtra(EXTRA_URI);
        if (sourceUri == null) {
            Toast.makeText(this, R.string.avatar_load_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The bitmap is set before the first layout, so the view's onSizeChanged can fit it to
        // cover the frame.
        Bitmap source = AvatarUtil.decodeUri(this, sourceUri, DECODE_MAX_SIDE);
        if (source == null) {
            Toast.makeText(this, R.string.avatar_load_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        cropView.setBitmap(source);

        findViewById(R.id.btnCropCancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.btnCropConfirm).setOnClickListener(v -> doCrop());
    }

    private void doCrop() {
        // Null means no bitmap or an empty region under the frame; the screen stays open so the
        // user can adjust and try again.
        Bitmap cropped = cropView.crop();
        if (cropped == null) {
            Toast.makeText(this, R.string.avatar_update_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean saved = AvatarUtil.saveBitmap(this, cropped);
        // Only the saved file is needed afterwards, and the view still holds its own source
        // bitmap, so the avatar copy is freed right away.
        cropped.recycle();
        if (!saved) {
            Toast.makeText(this, R.string.avatar_update_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the view's reference to the decoded bitmap when the screen goes away; cropView is
        // null only if onCreate stopped before finding it.
        if (cropView != null) {
            cropView.setBitmap(null);
        }
    }
}
