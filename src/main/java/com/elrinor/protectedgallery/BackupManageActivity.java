/*
 * Lists the backup archives in a user-chosen Storage Access Framework directory and lets the user
 * create, restore, rename and delete them. The directory's tree URI is stored through SettingsUtil
 * and read again on every refreshList. Listing, backup and restore are queued on the io executor,
 * and their results come back to the main thread through ui. Creating a backup goes createBackup,
 * then a name dialog, then doBackup. Restoring goes restore, then a confirmation, then
 * askRestorePassword, then doRestore, and can start from a list row or from a file chosen in the
 * system picker.
 */
package com.elrinor.protectedgallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackupManageActivity extends AppCompatActivity {
    /**
     * Request codes that let onActivityResult tell a directory-picker result from a file-picker
     * result.
     */
    private static final int REQ_PICK_DIR = 1001;
    private static final int REQ_PICK_FILE = 1002;

    private RecyclerView rvBackups;
    private TextView tvEmpty;
    private TextView tvBackupDir;
    private View btnCreate;
    private View btnRestoreFile;
    private BackupAdapter adapter;

    /**
     * One worker thread runs every listing, backup and restore, one at a time and in the order
     * they were submitted. A refresh requested during a backup therefore runs only after the
     * backup finishes. It is shut down when the activity is destroyed.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Worker tasks post their view updates through this main-looper handler, because views may
     * only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Root of the backup tree; null until a directory has been saved or picked, and refreshList
     * replaces it only with a readable one.
     */
    private DocumentFile backupDir;
    /**
     * Backing list read directly by the adapter; it is cleared and refilled only on the main
     * thread, so getItemCount stays in step with what is shown.
     */
    private final List<DocumentFile> backups = new ArrayList<>();
    /** 正在进行的备份或恢复的进度框，界面销毁时关闭 */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontCtl.apply(this);
        setContentView(R.layout.activity_backup_manage);
        SettingsUtil.applyStatusBarColor(this);

        rvBackups = findViewById(R.id.rvBackups);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvBackupDir = findViewById(R.id.tvBackupDir);
        btnCreate = findViewById(R.id.btnCreate);
        btnRestoreFile = findViewById(R.id.btnRestoreFile);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnChangeDir).setOnClickListener(v -> pickDir());

        rvBackups.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BackupAdapter();
        rvBackups.setAdapter(adapter);

        btnCreate.setOnClickListener(v -> createBackup());
        btnRestoreFile.setOnClickListener(v -> pickBackupFile());

        String saved = SettingsUtil.getBackupTreeUri(this);
        if (saved != null) {
            // Initial value only; refreshList below reads the saved URI again and keeps it only if
            // readable.
            backupDir = DocumentFile.fromTreeUri(this, Uri.parse(saved));
        }
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, and picks up changes made to the directory while the
        // screen was in the background.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        // A running backup or restore still finishes, but its result is no longer shown here.
        if (progress != null) progress.dismiss();
        // shutdown lets tasks already submitted run to the end while the executor takes no new
        // ones; the posted completion blocks check isFinishing/isDestroyed before touching views.
        io.shutdown();
        super.onDestroy();
    }

    // ---------- list ----------

    private void refreshList() {
        // 在后台列出备份；若结果为空且目录可读，稍候重试一次
        String saved = SettingsUtil.getBackupTreeUri(this);
        // Re-reads the saved grant every time; if it has become unreadable, backupDir keeps its
        // old value, and the canRead check below then sends the screen to the no-directory state.
        if (saved != null) {
            try {
                DocumentFile df = DocumentFile.fromTreeUri(this, Uri.parse(saved));
                if (df != null && df.canRead()) backupDir = df;
            } catch (Exception ignore) { }
        }

        // Either no directory was ever chosen or the grant can no longer be read; the list is
        // emptied instead of listing.
        if (backupDir == null || !backupDir.canRead()) {
            showNoDir();
            return;
        }
        io.execute(() -> {
            List<DocumentFile> found = BackupManager.listBackups(backupDir);
            // A second empty result is accepted as is; the sleep holds the single worker, so any
            // queued backup or restore starts up to 400 ms later.
            if (found.isEmpty() && backupDir.canRead()) {
                try { Thread.sleep(400); } catch (InterruptedException ignore) { }
                found = BackupManager.listBackups(backupDir);
            }
            // Copied to an effectively final local so the posted lambda can capture it.
            final List<DocumentFile> result = found;
            ui.post(() -> applyBackups(result));
        });
    }

    /**
     * Also clears backups and notifies the adapter, so no stale rows from an earlier directory
     * remain visible.
     */
    private void showNoDir() {
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(R.string.backup_no_dir);
        rvBackups.setVisibility(View.GONE);
        tvBackupDir.setVisibility(View.GONE);
        backups.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * A null result is treated like an empty one; the directory label is built from backupDir as
     * it stands when this runs on the main thread.
     */
    private void applyBackups(List<DocumentFile> result) {
        backups.clear();
        if (result != null) backups.addAll(result);

        tvBackupDir.setVisibility(View.VISIBLE);
        tvBackupDir.setText(getString(R.string.backup_dir_label) + " " + backupDir.getName());

        if (backups.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(R.string.backup_empty);
            rvBackups.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            rvBackups.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /** 自定义标题 + 内容的结果对话框（备份/恢复完成后展示） */
    private void showResultDialog(int titleRes, String content) {
        float dp = getResources().getDisplayMetrics().density;
        // Converts 16 dp to pixels, e.g. density 2.75 gives 44 px of padding.
        int pad = (int) (16 * dp);
        TextView tvResultTitle = new TextView(this);
        tvResultTitle.setText(titleRes);
        tvResultTitle.setTextSize(14);
        tvResultTitle.setPadding(pad, pad, pad, 0);

        TextView tvContent = new TextView(this);
        tvContent.setText(content);
        tvContent.setTextSize(13);
        tvContent.setPadding(pad, (int) (8 * dp), pad, pad);
        // The first argument is extra pixels added to each line; the multiplier 1.0 leaves the
        // normal line height unchanged.
        tvContent.setLineSpacing((int) (2 * dp), 1.0f);

        new AlertDialog.Builder(this)
                .setCustomTitle(tvResultTitle)
                .setView(tvContent)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---------- SAF ----------

    private void pickDir() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Asks for read, write and persistable grants so that onActivityResult can take a lasting
        // permission on the chosen tree.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, REQ_PICK_DIR);
    }

    private void pickBackupFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/zip", "application/octet-stream"});
        startActivityForResult(intent, REQ_PICK_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers or results without data are ignored silently.
        if (requestCode == REQ_PICK_DIR && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // 持久化目录的读写权限
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Saved before refreshList, because refreshList reloads backupDir from this stored
                // value.
                SettingsUtil.saveBackupTreeUri(this, uri.toString());
                backupDir = DocumentFile.fromTreeUri(this, uri);
                refreshList();
            }
        } else if (requestCode == REQ_PICK_FILE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // A single picked document is wrapped the same way as a list entry, so both paths
                // share the same confirm-and-restore flow.
                DocumentFile file = DocumentFile.fromSingleUri(this, uri);
                if (file != null) {
                    restore(file);
                } else {
                    Toast.makeText(this, R.string.backup_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // ---------- actions ----------

    private void createBackup() {
        // Backups need a writable tree; a missing or read-only one sends the user to the directory
        // picker instead.
        if (backupDir == null || !backupDir.canWrite()) {
            // 没有可写的目录，先去选择
            Toast.makeText(this, R.string.backup_please_pick_dir, Toast.LENGTH_SHORT).show();
            pickDir();
            return;
        }
        // 备份名默认带日期时间（yyyyMMdd_HHmmss），内容为可编辑文本框
        String defaultName = "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        EditText input = new EditText(this);
        input.setText(defaultName);
        // Puts the cursor at the end of the default name.
        input.setSelection(defaultName.length());

        // 自定义标题，字号 14sp
        TextView tvDialogTitle = new TextView(this);
        tvDialogTitle.setText(R.string.backup_input_name);
        tvDialogTitle.setTextSize(14);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tvDialogTitle.setPadding(pad, pad, pad, 0);

        new AlertDialog.Builder(this)
                .setCustomTitle(tvDialogTitle)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    String name = input.getText().toString().trim();
                    // A blank or whitespace-only entry falls back to the timestamped default.
                    if (name.isEmpty()) name = defaultName;
                    doBackup(name);
                })
                .show();
    }

    private void doBackup(String name) {
        // Kept in progress as well, so onDestroy can dismiss the dialog of the latest backup or
        // restore.
        ProgressDialog pd = progress = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setProgress(0);
        // Not cancelable: the job cannot be stopped, so the dialog stays until the final post
        // or onDestroy dismisses it.
        pd.setCancelable(false);
        pd.setTitle(R.string.backup_doing);
        pd.setMessage(getString(R.string.backup_zipping) + " 0%");
        pd.show();

        // Captured now, so picking a new directory while the job is queued does not change where
        // it writes.
        final DocumentFile dir = backupDir;
        io.execute(() -> {
            BackupManager.BackupResult res = BackupManager.backupZipped(this, dir, name,
                    (current, total) -> {
                        // The callback's current value is used as a percentage already, with total
                        // unused, and is clamped, e.g. 130 shows 100 and -5 shows 0.
                        final int per = Math.max(0, Math.min(100, current));
                        ui.post(() -> {
                            // Updates that arrive after the dialog is dismissed are dropped.
                            if (pd.isShowing()) {
                                pd.setProgress(per);
                                pd.setMessage(getString(R.string.backup_zipping_with_percent, per));
                            }
                        });
                    });
            ui.post(() -> {
                // If the screen is gone, the result is discarded and nothing is shown.
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                // A null result stands for failure and only gets a short toast.
                if (res != null) {
                    String msg = getString(R.string.backup_create_ok_detail, res.fileCount);
                    if (res.subDirs != null && !res.subDirs.isEmpty()) {
                        msg += "\n" + getString(R.string.backup_with_subdirs,
                                TextUtils.join("、", res.subDirs));
                    }
                    showResultDialog(R.string.backup_done_title, msg);
                    // Reloads the list so the new archive appears.
                    refreshList();
                } else {
                    Toast.makeText(this, R.string.backup_failed, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Every restore, from a list row, the overflow menu or the file picker, goes through this
     * confirmation first.
     */
    private void restore(DocumentFile file) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm)
                .setMessage(R.string.backup_restore_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.ok, (d, w) -> askRestorePassword(file))
                .show();
    }

    /**
     * 恢复前询问原备份的旧保护密码，用于恢复后重新加密已恢复的加密文件。
     */
    private void askRestorePassword(final DocumentFile file) {
        final EditText input = new EditText(this);
        // Masks the typed password.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(R.string.backup_restore_password_hint);
        new AlertDialog.Builder(this)
                .setTitle(R.string.backup_restore_password_title)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.ok, (d, w) -> doRestore(file, input.getText().toString()))
                .show();
    }

    private void doRestore(DocumentFile file, final String oldPassword) {
        ProgressDialog pd = progress = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setProgress(0);
        pd.setCancelable(false);
        pd.setTitle(R.string.backup_restoring);
        pd.show();
        // Normalises null to an empty string before it is handed to the worker.
        final String oldPwd = oldPassword == null ? "" : oldPassword;
        io.execute(() -> {
            BackupManager.BackupResult res = BackupManager.restoreFromZip(this, file,
                    (current, total) -> {
                        // Multiplies in long to avoid int overflow on large counts, e.g. current 3
                        // of total 8 gives 300/8 = 37; a total of 0 gives 0.
                        int per = total > 0 ? (int) (current * 100L / total) : 0;
                        final int p = Math.max(0, Math.min(100, per));
                        ui.post(() -> {
                            if (pd.isShowing()) {
                                pd.setProgress(p);
                                pd.setMessage(getString(R.string.backup_restoring_percent, p));
                            }
                        });
                    });
            // 用旧密码与当前密码对已恢复的加密文件重新加密
            String newPassword = AuthUtil.getPassword(this);
            ImageUtil.ReEncResult reenc = ImageUtil.reEncryptForRestore(this,
                    res == null ? null : res.restoredEnc, oldPwd, newPassword);
            // Number of restored encrypted entries; 0 when the restore failed.
            final int total = res == null ? 0 : res.restoredEnc.size();
            final int reencOk = reenc.ok;
            // Failures are derived and clamped at zero, e.g. total 10 and ok 7 gives 3 failures.
            final int reencFail = Math.max(0, total - reencOk);
            ui.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                if (res != null) {
                    String msg = getString(R.string.backup_restore_done, res.fileCount);
                    if (res.subDirs != null && !res.subDirs.isEmpty()) {
                        msg += "\n" + getString(R.string.backup_with_subdirs,
                                TextUtils.join("、", res.subDirs));
                    }
                    // The re-encryption line is added only when encrypted files were restored, and
                    // it reports either all successes or the failure count, never both.
                    if (total > 0) {
                        // 按重新加密的结果提示成功数或失败数
                        if (reencFail == 0) {
                            msg += "\n" + getString(R.string.backup_reenc_ok, reencOk);
                        } else {
                            msg += "\n" + getString(R.string.backup_reenc_failed, reencFail);
                        }
                    }
                    // Adds an extra line when the backup also brought back the configuration.
                    if (res.configRestored) {
                        msg += "\n" + getString(R.string.backup_config_restored);
                    }
                    showResultDialog(R.string.backup_done_title, msg);
                } else {
                    Toast.makeText(this, R.string.backup_failed, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void rename(DocumentFile file) {
        String name = file.getName();
        // Only the lowercased name is checked against BACKUP_EXT, and the suffix is stripped so
        // the dialog shows and edits just the base name.
        if (name != null && name.toLowerCase().endsWith(BackupManager.BACKUP_EXT)) {
            name = name.substring(0, name.length() - BackupManager.BACKUP_EXT.length());
        }
        final EditText input = new EditText(this);
        input.setText(name);
        input.setSelection(name.length());
        new AlertDialog.Builder(this)
                .setTitle(R.string.backup_rename)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    String newBase = input.getText().toString().trim();
                    // An empty name closes the dialog without renaming.
                    if (newBase.isEmpty()) return;
                    // Runs synchronously in the click handler, not on io; success reloads the list
                    // and failure shows a toast.
                    if (BackupManager.renameBackup(file, newBase)) {
                        refreshList();
                    } else {
                        Toast.makeText(this, R.string.backup_rename_failed, Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    private void delete(DocumentFile file) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm)
                .setMessage(getString(R.string.backup_delete_confirm, file.getName()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    // Runs synchronously in the click handler, like rename.
                    if (BackupManager.deleteBackup(file)) {
                        refreshList();
                    } else {
                        Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    // ---------- adapter ----------

    private String formatMeta(DocumentFile file) {
        long size = file.length();
        String sizeStr;
        // Picks a unit by thresholds, e.g. 900 gives "900 B", 1536 gives "1.5 KB" and 3145728
        // gives "3.0 MB".
        if (size >= 1024 * 1024) {
            sizeStr = String.format(Locale.getDefault(), "%.1f MB", size / (1024.0 * 1024));
        } else if (size >= 1024) {
            sizeStr = String.format(Locale.getDefault(), "%.1f KB", size / 1024.0);
        } else {
            sizeStr = size + " B";
        }
        long mtime = file.lastModified();
        String timeStr = "";
        // A lastModified of 0 means the time is unknown, so only the size is shown.
        if (mtime > 0) {
            timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(mtime));
        }
        // Size and time are separated by two spaces.
        return sizeStr + (timeStr.isEmpty() ? "" : "  " + timeStr);
    }

    /**
     * Reads the activity's backups list directly, so every change to it must be followed by a
     * notify call on the main thread.
     */
    private class BackupAdapter extends RecyclerView.Adapter<BackupAdapter.VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_backup, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            DocumentFile file = backups.get(position);
            holder.tvName.setText(file.getName());
            holder.tvMeta.setText(formatMeta(file));

            // Tapping a row starts a restore; the overflow button offers restore, rename and
            // delete.
            holder.itemView.setOnClickListener(v -> restore(file));
            holder.btnMore.setOnClickListener(v -> {
                String[] items = {
                        getString(R.string.restore),
                        getString(R.string.rename),
                        getString(R.string.delete)
                };
                new AlertDialog.Builder(BackupManageActivity.this)
                        .setItems(items, (d, which) -> {
                            // The index matches the order of the items array above.
                            if (which == 0) restore(file);
                            else if (which == 1) rename(file);
                            else if (which == 2) delete(file);
                        })
                        .show();
            });
        }

        @Override
        public int getItemCount() {
            return backups.size();
        }

        /**
         * Holds the row's name, metadata and overflow views, looked up once per inflated row.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvMeta;
            ImageView btnMore;

            VH(View v) {
                super(v);
                tvName = v.findViewById(R.id.tvName);
                tvMeta = v.findViewById(R.id.tvMeta);
                btnMore = v.findViewById(R.id.btnMore);
            }
        }
    }
}
