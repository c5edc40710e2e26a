package com.elrinor.protectedgallery;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class AboutActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Fallback shown when the package lookup fails or reports a null or empty versionName.
        String versionName = "1.0.0";
        try { PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pi.versionName != null && !pi.versionName.isEmpty()) versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        ((TextView) findViewById(R.id.tvAboutVersion)).setText(getString(R.string.about_version_label) + " " + versionName);

        // Rows are appended, not replaced; this runs once for each created view hierarchy.
        buildBulletList(R.id.featuresContainer, R.array.about_features);
        buildBulletList(R.id.usageContainer, R.array.about_usage);

        // The year is read when the activity is created, so the line follows the device clock at
        // that moment.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        ((TextView) findViewById(R.id.tvAboutCopyright)).setText("© " + year + " " + getString(R.string.about_contact) + " " + getString(R.string.about_copyright));
    }

    /**
     * Appends one horizontal row per string in the array to the container, each a grey bullet
     * glyph followed by a text view holding the item; an empty array adds nothing.
     */
    private void buildBulletList(int containerId, int arrayId) {
        LinearLayout container = findViewById(containerId);
        String[] items = getResources().getStringArray(arrayId);
        int bulletMargin = dp(8), textMargin = dp(12);
        for (String item : items) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, 0, 0, bulletMargin);
            row.setLayoutParams(rowParams);
            TextView bullet = new TextView(this);
            bullet.setText("\u2022");
            bullet.setTextColor(0xFF616161);
            bullet.setTextSize(12);
            bullet.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(bullet);
            TextView text = new TextView(this);
            text.setText(item);
            text.setTextColor(0xFF616161);
            text.setTextSize(12);
            text.setLineSpacing(dp(4), 1.0f);
            // Zero width with weight 1 gives the text all the width left of the bullet, so long
            // items wrap in their own column instead of flowing under the bullet.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            textParams.setMargins(textMargin, 0, 0, 0);
            text.setLayoutParams(textParams);
            row.addView(text);
            container.addView(row);
        }
    }

    /**
     * Applied on each resume so the bar matches the current setting whenever this screen comes
     * back.
     */
    @Override protected void onResume() { super.onResume(); SettingsUtil.applyStatusBarColor(this); }
    /**
     * Converts dp to pixels, rounding to nearest: at density 2.625, dp(8) is 21.0 + 0.5 = 21.5
     * truncated to 21, and dp(12) is 31.5 + 0.5 = 32.
     */
    private int dp(int dp) { return (int) (dp * getResources().getDisplayMetrics().density + 0.5f); }
}
