/*
 * Builds a user guide screen from two parallel string arrays: each title and description pair is
 * inflated into a numbered card and stacked in a container, and the back button closes the screen.
 */
package com.elrinor.protectedgallery;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UserGuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        String[] titles = getResources().getStringArray(R.array.guide_block_titles);
        String[] descs = getResources().getStringArray(R.array.guide_block_descs);

        ViewGroup container = findViewById(R.id.guideBlockContainer);
        // Without the container, the screen shows only its static layout.
        if (container == null) return;
        // Clears the container so only the generated cards remain.
        container.removeAllViews();

        // Arrays of unequal length are cut to the shorter one, so an extra title or description is
        // dropped.
        int count = Math.min(titles.length, descs.length);
        for (int i = 0; i < count; i++) {
            // attachToRoot false gives the card layout params from the container while leaving the
            // actual adding to addView below.
            View card = getLayoutInflater().inflate(R.layout.item_guide_block, container, false);
            TextView tvIndex = card.findViewById(R.id.tvIndex);
            TextView tvTitle = card.findViewById(R.id.tvTitle);
            TextView tvDesc = card.findViewById(R.id.tvDesc);
            if (tvIndex != null) tvIndex.setText(String.valueOf(i + 1));
            if (tvTitle != null) tvTitle.setText(titles[i]);
            if (tvDesc != null) tvDesc.setText(descs[i]);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Every card except the first gets a 10 dp gap above it.
            lp.topMargin = i == 0 ? 0 : dp(10);
            card.setLayoutParams(lp);
            container.addView(card);
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. Example: 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28 px.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }
}
