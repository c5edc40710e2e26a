/*
 * A small screen whose back button closes it, and whose visit button and link text both open the
 * fixed site address in an external viewer. The button lookup is null-checked, but the link text
 * is expected to exist in the layout.
 */
package com.elrinor.protectedgallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 「探索新应用」子界面，显示网站链接。
 */
public class ExploreNewAppActivity extends AppCompatActivity {

    private static final String SITE_URL = "https://www.site.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_app);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        final Button btnVisit = findViewById(R.id.btnVisitSite);
        if (btnVisit != null) {
            btnVisit.setOnClickListener(v -> openSite());
        }

        // 点击链接文字
        findViewById(R.id.tvSite).setOnClickListener(v -> openSite());
    }

    private void openSite() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE_URL));
            // NEW_TASK starts the viewer in its own task. Any failure to start it, such as no app
            // being able to handle the link, is swallowed, so the tap does nothing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
