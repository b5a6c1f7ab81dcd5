/*
 * Shows the app-update dialog from a status/url/info map. A forced update starts the download at
 * once and the dialog cannot be dismissed, while an optional update downloads only when the user
 * confirms. Downloads run in DownloadService, and GVariable.isDowning blocks a second start while
 * one is under way.
 */
package com.zalvavex.powerplate.network;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.dialog.UpdateDialog;
import com.zalvavex.powerplate.service.DownloadService;

import java.util.Map;

/**
 * 功能描述：版本更新提示
 */
public class UpdateCilent {
    private static UpdateCilent updateClient;

    /**
     * Created lazily without locking; the instance holds no state, so a second copy would behave
     * the same.
     */
    public static UpdateCilent getUpdateClient() {
        if (updateClient == null) {
            updateClient = new UpdateCilent();
        }
        return updateClient;
    }

    /**
     * 显示更新对话框
     *
     * @param map        status: force必须更新/recommend可选, url: 安装包地址, info: 更新说明
     * @param cancelable 是否可用返回键关闭(强制更新时不可关闭)
     */
    public void showDialog(final Activity activity, Map<String, String> map, boolean cancelable) {
        final String url = map.get("url");
        // Only the exact text force makes the update mandatory; recommend, any other value or a
        // missing status counts as optional.
        boolean force = "force".equals(map.get("status"));
        if (force) {//强制更新立即开始下载
            download(activity, url);
        }
        UpdateDialog dialog = new UpdateDialog(activity, new UpdateDialog.AlertListener() {
            @Override
            public void alert() {//立即更新
                download(activity, url);
            }
        });
        // The dialog can be closed only when the caller allows it and the update is not forced.
        dialog.setCancelable(cancelable && !force);
        // A finishing activity gets no dialog, although a forced download has already been started
        // above.
        if (!activity.isFinishing()) {
            dialog.show();
            ((TextView) dialog.findViewById(R.id.update_info)).setText(map.get("info"));
        }
    }

    private void download(Activity activity, String url) {
        if (GVariable.isDowning) {
            // Shows a toast instead of a second service start while GVariable.isDowning is set.
            Toast.makeText(activity, R.string.updateing, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.startService(new Intent(activity, DownloadService.class).putExtra("url", url));
        Toast.makeText(activity, R.string.updatelastdown, Toast.LENGTH_SHORT).show();
    }
}
