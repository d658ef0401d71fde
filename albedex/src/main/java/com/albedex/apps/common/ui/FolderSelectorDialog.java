/*
 * A dialog fragment that browses the file system one directory at a time, starting at external
 * storage. listItems reads the current directory into mFiles and builds the labels. onSelection
 * maps a tapped index back onto mFiles or the parent entry. Tapping a directory refreshes the
 * title and items in place; tapping a file dismisses the dialog and hands the file to the host
 * activity, which must implement FolderSelectCallback.
 */
package com.albedex.apps.common.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.albedex.apps.R;

import java.io.File;
import java.util.Arrays;

/**
 * 文件选择对话框：逐级浏览目录（".."返回上级），选中的文件交给宿主Activity的FolderSelectCallback
 */
public class FolderSelectorDialog extends DialogFragment implements MaterialDialog.ListCallback {

    public interface FolderSelectCallback {
        void onFolderSelection(File folder);
    }

    /**
     * The directory being shown; it is replaced on each tap on a directory or on "..".
     */
    private File mCurrentDir = Environment.getExternalStorageDirectory();
    /**
     * Sorted entries of mCurrentDir, refilled by listItems; list row i maps to mFiles[i - offset].
     */
    private File[] mFiles;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // autoDismiss(false) keeps the dialog open on item taps, so only the cancel button or
        // picking a file closes it.
        return new MaterialDialog.Builder(getActivity())
                .title(mCurrentDir.getAbsolutePath())
                .items(listItems())
                .itemsCallback(this)
                .autoDismiss(false)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
    }

    /**
     * 当前目录的条目：有上级时第一项为".."，其后目录和文件按名称排序
     */
    private CharSequence[] listItems() {
        File[] files = mCurrentDir.listFiles();
        // listFiles returns null when the directory can't be read; the empty array then gives a
        // list holding only "..", or nothing at all at the root.
        mFiles = files == null ? new File[0] : files;
        Arrays.sort(mFiles);
        // The root has no parent and so gets no ".." row; with a parent and 3 entries, items has
        // length 4 and mFiles[0] sits at row 1.
        int offset = mCurrentDir.getParentFile() != null ? 1 : 0;
        CharSequence[] items = new CharSequence[mFiles.length + offset];
        if (offset == 1) {
            items[0] = "..";
        }
        for (int i = 0; i < mFiles.length; i++) {
            items[i + offset] = mFiles[i].isDirectory() ? mFiles[i].getName() + "/" : mFiles[i].getName();
        }
        return items;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // This must match the offset listItems used, because the row labels and mFiles were built
        // with it.
        int offset = mCurrentDir.getParentFile() != null ? 1 : 0;
        File selected = which < offset ? mCurrentDir.getParentFile() : mFiles[which - offset];
        if (selected.isDirectory()) {
            mCurrentDir = selected;
            dialog.setTitle(mCurrentDir.getAbsolutePath());
            dialog.setItems(listItems());
        } else {
            // The host activity is cast directly, so a host that doesn't implement
            // FolderSelectCallback throws ClassCastException here.
            FolderSelectCallback callback = (FolderSelectCallback) getActivity();
            dialog.dismiss();
            callback.onFolderSelection(selected);
        }
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "FOLDER_SELECTOR");
    }
}
