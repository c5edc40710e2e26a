/*
 * Drives the profile and settings tab. Each row either opens another screen or edits a stored
 * preference through SettingsUtil, and dependent rows are greyed out according to their parent
 * switches. Changing the avatar chains two activity-result launchers: the photo picker's URI goes
 * to AvatarCropActivity, and a successful crop reloads the avatar. The VIP row is refreshed by a
 * SharedPreferences listener that is registered in onViewCreated and removed in onDestroyView.
 * onResume re-reads every displayed preference because other screens can change them while this
 * tab is hidden.
 */
package com.elrinor.protectedgallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class MineFragment extends Fragment {

    /**
     * The launchers are created as field initializers so they are registered before the fragment
     * is created, as registerForActivityResult requires; this one is declared first because the
     * picker callback below launches it.
     */
    private final ActivityResultLauncher<Intent> avatarCropLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The result can arrive before any view is bound, so the avatar is
                        // reloaded only after onViewCreated has set ivAvatar.
                        if (result.getResultCode() == Activity.RESULT_OK && this.ivAvatar != null) {
                            AvatarUtil.loadAvatar(requireContext(), this.ivAvatar);
                        }
                    });

    private final ActivityResultLauncher<PickVisualMediaRequest> avatarPicker =
            registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    uri -> {
                        // The picker delivers null when the user backs out without choosing, and
                        // then no crop screen is opened.
                        if (uri == null) return;
                        Intent intent = new Intent(requireContext(), AvatarCropActivity.class);
                        intent.putExtra(AvatarCropActivity.EXTRA_URI, uri);
                        avatarCropLauncher.launch(intent);
                    });

    private View rootView;
    private ImageView ivAvatar;

    /** 升级对话框里确认购买后立即刷新 VIP 行（SharedPreferences 只弱引用监听器，故存为字段） */
    private final SharedPreferences.OnSharedPreferenceChangeListener vipListener = (sp, key) -> {
        // Only a change to the "is_vip" key triggers a refresh, and only while a view exists to
        // update.
        if ("is_vip".equals(key) && rootView != null) refreshVipRow(rootView);
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Kept in a field so onResume and the preference listener can reach the views after
        // creation.
        rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // VIP
        view.findViewById(R.id.rowVip).setOnClickListener(
                v -> VipManager.showUpgradeDialog(requireContext(), -1));
        // Uses the same "config" preferences file that onDestroyView unregisters from, so each
        // view lifetime adds the listener once and removes it once.
        requireContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(vipListener);

        // 用户指南（含应用详细功能介绍）
        view.findViewById(R.id.rowGuide).setOnClickListener(
                v -> startActivity(new Intent(requireContext(), UserGuideActivity.class)));

        // 修改用户密码
        view.findViewById(R.id.rowChangeUserPwd).setOnClickListener(
                v -> startActivity(new Intent(requireContext(), SetPasswordActivity.class)
                        .putExtra(SetPasswordActivity.EXTRA_MODE, SetPasswordActivity.MODE_USER_PWD)));

        // 修改相册密码
        view.findViewById(R.id.rowChangeAlbumPwd).setOnClickListener(
                v -> startActivity(new Intent(requireContext(), SetPasswordActivity.class)
                        .putExtra(SetPasswordActivity.EXTRA_MODE, SetPasswordActivity.MODE_ALBUM_PWD)));

        // 回收站
        view.findViewById(R.id.rowTrash).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), TrashActivity.class)));

        // 设置
        view.findViewById(R.id.rowSettings).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), SettingsActivity.class)));

        // 备份管理
        view.findViewById(R.id.rowBackup).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), BackupManageActivity.class)));

        // 检验更新
        view.findViewById(R.id.rowCheckUpdate).setOnClickListener(v -> {
            // getActivity returns null while the fragment is detached, so the update check is
            // skipped instead of being given a null activity.
            FragmentActivity act = getActivity();
            if (act != null) {
                UpdateManager.checkManually(act);
            }
        });

        // 关于
        view.findViewById(R.id.rowAbout).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), AboutActivity.class)));

        // 探索全新应用
        view.findViewById(R.id.rowExploreApp).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), ExploreNewAppActivity.class)));

        // 头像
        ivAvatar = view.findViewById(R.id.ivAvatar);
        AvatarUtil.loadAvatar(requireContext(), ivAvatar);
        view.findViewById(R.id.flAvatar).setOnClickListener(v -> showAvatarOptions());

        TextView tvVersion = view.findViewById(R.id.tvVersion);
        if (tvVersion != null) {
            // This fallback is shown when the package lookup throws or reports no version name.
            String ver = "1.0.0";
            try {
                android.content.pm.PackageInfo info = requireContext().getPackageManager()
                        .getPackageInfo(requireContext().getPackageName(), 0);
                if (info.versionName != null && !info.versionName.isEmpty()) {
                    ver = info.versionName;
                }
            } catch (Exception ignored) {
            }
            tvVersion.setText(getString(R.string.about_version_label) + " " + ver);
        }

        TextView tvUsername = view.findViewById(R.id.tvMineUsername);
        String name = AuthUtil.getUsername(requireContext());
        // A null or empty stored username shows the placeholder string instead.
        tvUsername.setText(TextUtils.isEmpty(name)
                ? getString(R.string.mine_user_not_set) : name);

        // ── 导入后删除原文件 ──
        Switch swDelete = view.findViewById(R.id.swDeleteSource);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write the preference back.
        swDelete.setChecked(SettingsUtil.isDeleteSourceOnImport(requireContext()));
        swDelete.setOnCheckedChangeListener((btn, checked) ->
                SettingsUtil.setDeleteSourceOnImport(requireContext(), checked));

        // ── 导入图片自动 JPG 压缩 / 缩小尺寸（总开关） ──
        Switch swCompressJpg = view.findViewById(R.id.swCompressJpg);
        swCompressJpg.setChecked(SettingsUtil.isCompressImageOnImport(requireContext()));
        swCompressJpg.setOnCheckedChangeListener((btn, checked) -> {
            SettingsUtil.setCompressImageOnImport(requireContext(), checked);
            // Turning the master switch off greys out the resize and max-side rows, and turning it
            // on restores them.
            refreshResizeRows(view);
        });

        // ── 缩小尺寸（子开关，总开关关闭时灰显） ──
        Switch swResizeImage = view.findViewById(R.id.swResizeImage);
        swResizeImage.setChecked(SettingsUtil.isResizeImageOnImport(requireContext()));
        swResizeImage.setOnCheckedChangeListener((btn, checked) -> {
            SettingsUtil.setResizeImageOnImport(requireContext(), checked);
            refreshResizeRows(view);
        });

        // ── 最大边长（点击弹对话框，仅总开关+缩小尺寸均开时可用）──
        View rowMaxSide = view.findViewById(R.id.rowMaxSide);
        // The listener stays attached at all times; refreshResizeRows makes the row unclickable
        // while compression or resizing is off.
        rowMaxSide.setOnClickListener(v -> showMaxSideDialog());

        // ── 内置/外部播放音视频开关 ──
        Switch swPlayMode = view.findViewById(R.id.swPlayMode);
        swPlayMode.setChecked(SettingsUtil.isPlayInternal(requireContext()));
        swPlayMode.setOnCheckedChangeListener((btn, checked) -> {
            SettingsUtil.setPlayInternal(requireContext(), checked);
            // 切到外部播放时停止当前语音播放
            if (!checked) {
                // Switching to external playback stops whatever the in-app audio player is
                // playing.
                AudioPlaybackManager.get().stop();
            }
            // refreshPlayModeRow sets the switch to the value just saved, and CompoundButton only
            // notifies on a real state change, so this does not re-enter the listener.
            refreshPlayModeRow(view);
        });

        // 根据初始状态刷新依赖项
        refreshResizeRows(view);
        refreshPlayModeRow(view);

        // ── 图片预览自动播放间隔 ──
        view.findViewById(R.id.rowSlideInterval).setOnClickListener(v -> showSlideIntervalDialog());
        refreshSlideIntervalRow(view);
    }

    /** 刷新自动播放间隔显示文案 */
    private void refreshSlideIntervalRow(View view) {
        TextView tvSummary = view.findViewById(R.id.tvSlideIntervalSummary);
        if (tvSummary != null) {
            tvSummary.setText(getString(R.string.image_slide_interval_summary,
                    SettingsUtil.getImageSlideInterval(requireContext())));
        }
    }

    /** 输入对话框：自动播放间隔秒数（1-10 秒） */
    private void showSlideIntervalDialog() {
        android.widget.EditText et = new android.widget.EditText(requireContext());
        // A number input type without sign or decimal flags limits the keyboard to digits.
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et.setHint(R.string.image_slide_interval_hint);
        et.setText(String.valueOf(SettingsUtil.getImageSlideInterval(requireContext())));
        // Places the cursor after the prefilled value so it can be edited directly.
        et.setSelection(et.getText().length());

        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(R.string.image_slide_interval_dialog_title)
                .setView(et)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String input = et.getText().toString().trim();
                    // The value stays -1 when the text is empty or not a valid int, and the range
                    // check below then rejects it.
                    int val = -1;
                    try {
                        val = Integer.parseInt(input);
                    } catch (NumberFormatException ignored) {
                    }
                    // Only 1 to 10 seconds is stored: "5" is saved and the summary refreshed,
                    // while "0" or "12" shows an error toast and leaves the setting unchanged.
                    if (val >= 1 && val <= 10) {
                        SettingsUtil.setImageSlideInterval(requireContext(), val);
                        refreshSlideIntervalRow(requireView());
                    } else {
                        android.widget.Toast.makeText(requireContext(),
                                R.string.image_slide_interval_invalid,
                                android.widget.Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** 刷新播放模式开关的副标题文案 */
    private void refreshPlayModeRow(View root) {
        boolean internal = SettingsUtil.isPlayInternal(requireContext());
        Switch sw = root.findViewById(R.id.swPlayMode);
        TextView tvSummary = root.findViewById(R.id.tvPlayModeSummary);
        // The stored value is also pushed into the switch, so onResume reflects changes made on
        // other screens.
        if (sw != null) sw.setChecked(internal);
        if (tvSummary != null) {
            tvSummary.setText(internal ? R.string.play_mode_internal_sub
                                       : R.string.play_mode_external_sub);
        }
    }

    /** 刷新子开关灰显状态与尺寸行副标题 */
    private void refreshResizeRows(View root) {
        // compress is the master switch and resize its child; the max-side row needs both to be
        // on.
        boolean compress = SettingsUtil.isCompressImageOnImport(requireContext());
        boolean resize   = SettingsUtil.isResizeImageOnImport(requireContext());
        Switch swCompressJpg = root.findViewById(R.id.swCompressJpg);
        if (swCompressJpg != null) swCompressJpg.setChecked(compress);

        Switch swResize = root.findViewById(R.id.swResizeImage);
        View   rowResize = root.findViewById(R.id.rowResizeImage);
        View   rowMaxSide = root.findViewById(R.id.rowMaxSide);
        TextView tvMaxSide = root.findViewById(R.id.tvMaxSideSummary);

        if (swResize != null) {
            // The child switch is disabled but keeps its stored checked state, so turning
            // compression back on restores the earlier choice.
            swResize.setEnabled(compress);
            swResize.setChecked(resize);
        }
        if (rowResize != null) {
            rowResize.setEnabled(compress);
            rowResize.setAlpha(compress ? 1f : 0.4f);
        }
        // With compression off, the resize and max-side rows are dimmed to 0.4; with compression
        // on and resize off, only the max-side row is dimmed; with both on, everything is active.
        if (rowMaxSide != null) {
            rowMaxSide.setEnabled(compress && resize);
            rowMaxSide.setClickable(compress && resize);
            rowMaxSide.setAlpha(compress && resize ? 1f : 0.4f);
        }
        if (tvMaxSide != null) {
            // The summary shows the stored maximum side only while that limit is in effect.
            if (compress && resize) {
                tvMaxSide.setText(getString(R.string.import_max_side_summary,
                        SettingsUtil.getImportMaxSide(requireContext())));
            } else {
                tvMaxSide.setText(R.string.import_max_side_off);
            }
        }
    }

    /** 弹出最大边长选择对话框 */
    private void showMaxSideDialog() {
        int[] presets = SettingsUtil.PRESET_MAX_SIDES;
        int current = SettingsUtil.getImportMaxSide(requireContext());
        String[] labels = new String[presets.length];
        // If the stored value matches none of the presets, the first preset is shown as selected.
        int checkedIdx = 0;
        for (int i = 0; i < presets.length; i++) {
            labels[i] = getString(R.string.import_max_side_summary, presets[i]);
            if (presets[i] == current) checkedIdx = i;
        }
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(R.string.import_max_side_dialog_title)
                .setSingleChoiceItems(labels, checkedIdx, (d, which) -> {
                    // A tap saves the chosen preset immediately and closes the dialog; there is no
                    // separate confirm step.
                    SettingsUtil.setImportMaxSide(requireContext(), presets[which]);
                    d.dismiss();
                    refreshResizeRows(requireView());
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showAvatarOptions() {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(R.string.mine_change_avatar)
                .setItems(new CharSequence[]{
                        getString(R.string.avatar_choose_from_album),
                        getString(R.string.cancel)
                }, (dialog, which) -> {
                    // Index 0 is the album entry; choosing cancel (index 1) only closes the list
                    // dialog.
                    if (which == 0) {
                        // Restricts the system picker to images.
                        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                                .setMediaType(new ActivityResultContracts.PickVisualMedia.SingleMimeType("image/*"))
                                .build();
                        avatarPicker.launch(request);
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings and VIP status may have changed elsewhere while this tab was paused, so all
        // displayed values are re-read; rootView is null until onCreateView runs.
        if (rootView != null) {
            refreshVipRow(rootView);
            // The refresh helpers do not cover the delete-source switch, so it is synced here
            // directly.
            Switch swDelete = rootView.findViewById(R.id.swDeleteSource);
            if (swDelete != null)
                swDelete.setChecked(SettingsUtil.isDeleteSourceOnImport(requireContext()));
            refreshResizeRows(rootView);
            refreshPlayModeRow(rootView);
            refreshSlideIntervalRow(rootView);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requireContext().getSharedPreferences("config", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(vipListener);
    }

    private void refreshVipRow(View root) {
        TextView tvTitle = root.findViewById(R.id.tvVipTitle);
        TextView tvSub = root.findViewById(R.id.tvVipSub);
        // VipManager.isVip decides which title and subtitle pair is shown.
        if (VipManager.isVip(requireContext())) {
            tvTitle.setText(R.string.vip_mine_title);
            tvSub.setText(R.string.vip_mine_sub);
        } else {
            tvTitle.setText(R.string.vip_upgrade_entry);
            tvSub.setText(R.string.vip_upgrade_sub);
        }
    }
}
