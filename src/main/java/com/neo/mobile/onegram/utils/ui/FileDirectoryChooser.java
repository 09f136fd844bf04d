/*
 * Shows a dialog for browsing folders, starting at the saved downloadPath preference, and hands
 * the chosen path to OnClickListener.onOkClicked. show loads storagePaths, builds the dialog and
 * wires its buttons and list; each list click recomputes mNowPath, updates the path label and
 * refills the one DirectoryAdapter through setAdapter. getDir lists subfolders after a leading
 * "../" row, and getRootPath lists one label per storage root, where a click maps its position
 * back into storagePaths. Cancel and Ok drop the adapter so that the next show builds one for its
 * new list.
 */
package com.neo.mobile.onegram.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.SizeUtils;
import com.neo.mobile.onegram.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;

public class FileDirectoryChooser implements Protocol1Gram {
    private ListView mListView;
    private DirectoryAdapter mAdapter;
    /**
     * The current folder, which Ok returns after collapsing "//"; going up to the root list leaves
     * it on the root it came from.
     */
    private String mNowPath = "";
    /**
     * show fills this from StorageUtil on each call; chkRootPath, getRootPath and the root-label
     * click all read it, so they work only after show.
     */
    private String[] storagePaths;

    public interface OnClickListener {
        /**
         * Called when the Ok button of the dialog is clicked.
         *
         * @param currentPath The whole current path (consisting of the initial storage to the current leaf folder).
         */
        void onOkClicked(String currentPath);
    }

    public FileDirectoryChooser() {
    }

    /**
     * Gets a string array with directories from a directory.
     *
     * @param dir Required path for looking for subdirectories.
     * @return Subdirectories from current path.
     */
    private ArrayList<String> getDir(Context ctx, String dir) {
        // listFiles gives null for a path that is not a readable folder, which leaves just the
        // "../" row below.
        File[] fList = new File(dir).listFiles();

        ArrayList<String> dirs = new ArrayList<>();

        // Root labels come out in storagePaths order. The click handler depends on this to map a
        // position back to a path.
        if(dir.equalsIgnoreCase("/storage") || dir.equalsIgnoreCase("")) {
            dirs = getRootPath(ctx);
        } else {
            if(dir == null) {
                return dirs;
            }

            // The empty path was taken by the root branch above, so every folder listing starts
            // with "../"; the click handler relies on that first row to tell folder lists from the
            // root list.
            if (!TextUtils.isEmpty(dir)) {
                dirs.add("../");
            }

            if(fList != null) {
                for (File file : fList) {
                    // Plain files are skipped, and names keep the order listFiles returns, which
                    // is not sorted.
                    if (file.isDirectory()) {
                        dirs.add(file.getName());
                    }
                }
            }
        }
        return dirs;
    }

    /**
     * True when mNowPath equals some storage root, ignoring case, either as it is or with a slash
     * added, so "X" matches a root of "X" or "X/".
     */
    private boolean chkRootPath() {
        int rootCount = 0;
        for(String root: storagePaths) {
            if(mNowPath.equalsIgnoreCase(root) || (mNowPath+"/").equalsIgnoreCase(root)) {
                rootCount++;
            }
        }

        if(rootCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * One label per root, in storagePaths order: the device-storage text for the root equal to
     * ROOT_PATH or to ROOT_PATH without its last slash, and the sdcard text for every other root.
     */
    private ArrayList<String> getRootPath(Context ctx) {
        ArrayList<String> result = new ArrayList<>();
        for(String path : storagePaths) {

            if (path.equalsIgnoreCase(ROOT_PATH) || (path + "/").equalsIgnoreCase(ROOT_PATH)) {
                result.add(ctx.getString(R.string.str_device_storage));
            } else {
                result.add(ctx.getString(R.string.str_sdcard));
            }
        }

        return result;
    }

    /**
     * This must run before any click is handled, since it loads storagePaths and mListView; if the
     * Activity is finishing, it returns before building any dialog.
     */
    public void show(final Activity ctx, final OnClickListener listener) {
        storagePaths = StorageUtil.getStorageDirectories(ctx);
        if(ctx.isFinishing()) {
            return;
        }

        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_folder_list, null);
        final TextView pathTxt = view.findViewById(R.id.dialog_folder_list_txt_path);
        final TextView cancelButton = view.findViewById(R.id.dialog_folder_list_btn_cancel);
        final TextView okButton = view.findViewById(R.id.dialog_folder_list_btn_ok);
        CustomImageView addFolderButton = view.findViewById(R.id.dialog_folder_list_btn_add_foloer);
        mListView = view.findViewById(R.id.dialog_folder_list_txt_list);

        // The default is ROOT_PATH with the Downloads folder name appended directly, with no
        // separator added.
        mNowPath = PreferenceValue.getStringType(ctx, "downloadPath", ROOT_PATH + Environment.DIRECTORY_DOWNLOADS);
        pathTxt.setText(mNowPath);
        setAdapter(ctx,getDir(ctx,mNowPath));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read from the label rather than from mNowPath; on the root list the label holds
                // the str_storage text.
                String now_path = pathTxt.getText().toString();
                if (mAdapter == null)
                    return;

                if (mAdapter.getItem(position) == null)
                    return;

                if (mAdapter.getItem(position).equals("../")) {
                    // 상위디렉토리 일땐
                    // 현재 경로에서 뒤에서부터 '/'의 위치를 찾고
                    int pos = now_path.lastIndexOf("/");

                    // At a storage root, going up shows the root list instead of cutting the path,
                    // and mNowPath stays on that root.
                    if(chkRootPath()) {
                        pathTxt.setText(ctx.getString(R.string.str_storage));
                        setAdapter(ctx, getRootPath(ctx));
                    } else {
                        // 그 앞까지가 주소이다.
                        // substring(시작글짜위치, 끝나는글짜위치)로 원하는 문자열만 얻음.
                        mNowPath = now_path.substring(0, pos);
                        // For example, "/x/Download" has its last slash at index 2, so mNowPath
                        // became "/x"; a path ending in a slash only loses that slash.
                        pathTxt.setText(mNowPath);
                        setAdapter(ctx,getDir(ctx, mNowPath));
                    }
                } else {
                    // Only the root list has no "../" row; a subfolder named like a label is a folder.
                    if (!"../".equals(mAdapter.getItem(0)) && (mAdapter.getItem(position).toString().equalsIgnoreCase(ctx.getString(R.string.str_device_storage)) ||
                            mAdapter.getItem(position).toString().equalsIgnoreCase(ctx.getString(R.string.str_sdcard)))) {
                        // Position works as an index here only because getRootPath builds labels
                        // in the same order as storagePaths.
                        mNowPath = storagePaths[position];
                    } else {
                        // A label ending in a slash, such as a root "/x/", first gives
                        // "/x//Music", which the replace turns into "/x/Music".
                        mNowPath = now_path + "/" + mAdapter.getItem(position);
                        mNowPath = mNowPath.replaceAll("//", "/");
                    }

                    pathTxt.setText(mNowPath);
                    setAdapter(ctx,getDir(ctx, mNowPath));
                }
            }
        });

        // Back and outside taps cannot close the dialog, so it closes only through Cancel or Ok.
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).setCancelable(false).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams windowLayoutParams = dialog.getWindow().getAttributes();
        windowLayoutParams.width = SizeUtils.getInstance().getChangeWidth(920);
        dialog.getWindow().setAttributes(windowLayoutParams);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cleared so that the next show, which inflates a new ListView, makes a new
                // adapter in setAdapter rather than updating one bound to the old list.
                mAdapter = null;
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // replace 함수로 '//'을 '/'으로 바꿔줌. 오류 예외처리
                mNowPath=mNowPath.replaceAll("//","/");
                listener.onOkClicked(mNowPath);
                dialog.dismiss();
                mAdapter = null;
            }
        });

        addFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.showEditTypeDialog(ctx, ctx.getString(R.string.str_add_folder), new DialogUtils.EditOkListener() {
                    @Override
                    public void onChanged(String title) {
                        // The new folder goes under mNowPath; if the name already exists, only a
                        // toast shows and the listing stays as it was.
                        File folder = new File(mNowPath + "/" + title);
                        if(folder.exists()) {
                            ToastUtils.getInstance().showToast(ctx.getString(R.string.str_folder_exists));
                            return;
                        } else {
                            folder.mkdirs();
                        }
                        // 현재경로 pathTxt에 출력
                        mNowPath = mNowPath + "/" + title;
                        pathTxt.setText(mNowPath);
                        setAdapter(ctx,getDir(ctx, mNowPath));
                    }
                });
            }
        });

    }

    /**
     * The first call creates the adapter and binds it to mListView; later calls swap in the new
     * list and notify, keeping the same adapter instance.
     */
    private void setAdapter(Context ctx,ArrayList<String> items){
        if(mAdapter == null){
            mAdapter = new DirectoryAdapter(items,ctx);
            mListView.setAdapter(mAdapter);
        }else{
            mAdapter.setData(items);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row labels backed by a list that setData replaces whole; getItem returns null past the end,
     * which the click handler checks.
     */
    public class DirectoryAdapter extends BaseAdapter  implements Protocol1Gram {
        private ArrayList<String> arrayList;
        private Context mCtx;


        public DirectoryAdapter(ArrayList<String> arrayList,Context ctx) {
            this.arrayList = arrayList;
            this.mCtx = ctx;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            if(arrayList != null && arrayList.size() > position){
                return arrayList.get(position);
            }else{
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setData(ArrayList<String> arrayList){
            this.arrayList = arrayList;
        }

        @Override
        public View getView(int position, View convertView , ViewGroup parent) {
            // Each call inflates a fresh dialog_folder_item row, ignoring convertView, and hides
            // the folder icon only on the "../" row.
            LayoutInflater vi = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = vi.inflate(R.layout.dialog_folder_item, parent,false);

            TextView text = ViewHolderHelper.get(view,R.id.folderName);
            ImageView icon = ViewHolderHelper.get(view,R.id.icon);
            String fileName = arrayList.get(position);
            if(fileName.equals("../")) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
            }
            text.setText(fileName);
            return view;
        }
    }
}
