/*
 * Downloads an updated APK and hands it to the system installer, driving Android dialogs for each
 * step. showUpdateDialog chooses by updateAction whether to prompt; showDownloadDialog builds the
 * progress dialog and calls downloadApk. That either reports an APK already saved at the final
 * name or clears savePath and streams the file on a worker thread. The worker posts message codes
 * to mHandler, which updates the bar, renames the temp file and calls installAPK, or dismisses the
 * dialog on failure. The intercept and progress fields are shared between the worker and the
 * handler.
 */
package com.zy.callrecord.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zy.callrecord.R;
import com.zy.callrecord.utils.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdateManager {


    private Context mContext;
    /**
     * Set by the Cancel button and checked before every read in the download loop; it is only ever
     * set to true, so it stays set for the rest of this instance's life.
     */
    private boolean intercept = false;
    private ProgressBar mProgress;
    private Thread downLoadThread;
    /**
     * Used only when the constructor's apk_url has no non-whitespace content.
     */
    private String apkUrl = "http://www.appupdate.example/Download/Android/call";
    /**
     * The whole directory is deleted before each fresh download, so anything else kept under it is
     * lost.
     */
    private final String savePath= FileUtils.INSTANCE.getRootDir() + "/com.zy.callrecord/installfile/";
    /**
     * Bytes go here first and are renamed only after the stream ends, so a cancelled or failed
     * download leaves just this temp file behind.
     */
    private String saveFileName = savePath + "appRelease_temp.apktemp";
    /**
     * Built by the constructor when apk_name is non-empty, e.g. apk_name "call" gives savePath +
     * "call_release.apk".
     */
    private String finalApkFileName="";
    /**
     * Percentage written by the worker thread and read by mHandler when it applies the next
     * DOWN_UPDATE.
     */
    private int progress;
    /**
     * The four codes below are the msg.what values the worker posts and mHandler dispatches on.
     */
    private final int DOWN_UPDATE = 1;
    private final int DOWN_OVER = 2;
    private final int FILE_EXIST=3;
    private final int DOWN_FAIL=4;

    TextView text;

    AlertDialog downloadAlertDialog=null;

    public AppUpdateManager(Context context,String apk_url,String apk_name) {
        // apk_url replaces the default only if it has non-whitespace content; a null argument
        // throws NullPointerException at isEmpty.
        if(!apk_url.isEmpty() && !apk_url.trim().isEmpty()) this.apkUrl=apk_url;
        if(!apk_name.isEmpty())finalApkFileName=savePath+apk_name+"_release.apk";
        mContext = context;
    }


    /**
     * updateAction：-1不操作，2直接下载更新，小于2时可取消，大于0时对话框不可取消
     */
    public void showUpdateDialog(int updateAction)   {
        if (updateAction==-1){
            return;
        }
        // 2 skips the prompt and starts the in-app download at once.
        if (updateAction==2) {
            showDownloadDialog(updateAction); //直接更新
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
        builder.setMessage("有最新的软件包，请更新下载!");
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDownloadDialog(updateAction);
            }
        });
        // This button does not download in-app; it hands apkUrl to whatever app handles
        // ACTION_VIEW.
        builder.setNegativeButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openDownloadUrlByBrowers();
            }
        });

        // E.g. 1 shows Cancel, but setCancelable(false) below still blocks back-press dismissal; 0
        // allows both, and 2 never reaches this point.
        if (updateAction<2) {
            builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog noticeDialog = builder.create();
        if(updateAction>0)noticeDialog.setCancelable(false);
        noticeDialog.show();
    }

    private void showDownloadDialog(int updateAction) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新中(请勿离开)");

        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_progressbar_layout, null);
        // mProgress is assigned only here, and mHandler later dereferences it, so this dialog must
        // exist before any download message arrives.
        mProgress = v.findViewById(R.id.progress);

        builder.setView(v);

        if (updateAction<2) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only raises the flag: the worker stops at its next loop check and sends no
                    // DOWN_OVER, so nothing is installed.
                    intercept = true;
                }
            });
        }
        // No positive button is added here; installAPK later fetches that slot, sets its text and
        // makes it visible.
        downloadAlertDialog = builder.create();
        downloadAlertDialog.setCancelable(false);
        downloadAlertDialog.show();
        // 下载文件
        downloadApk();
    }


    private void downloadApk() {

        // 先判断本地是否已存在
        File apkTempFile = new File(finalApkFileName);
        // An APK already saved under the final name is reused without any network access.
        if (apkTempFile.exists()) { //已存在则直接给下一步
            mHandler.sendEmptyMessage(FILE_EXIST);

        }else { //先删除原来的
            // Clears leftover temp and final files before a fresh download.
            FileUtils.INSTANCE.delDir(savePath);

            downLoadThread = new Thread(mdownApkRunnable);
            downLoadThread.start();
        }



    }


    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // Used below as the denominator for the percentage; e.g. 512000 bytes read of
                // 1024000 gives (0.5 * 100) = 50.
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();
                // Recreates the directory, since downloadApk may have just deleted it.
                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File ApkFile = new File(saveFileName);
                FileOutputStream fos = new FileOutputStream(ApkFile);
                int count = 0;
                byte buf[] = new byte[1024];
                while (!intercept) {
                    // At end of stream read returns -1, which is added to count before the check
                    // below ends the loop.
                    int numread = is.read(buf);
                    count += numread;
                    progress = (int) (((float) count / length) * 100);
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    if (numread <= 0) {
                        // Sent only on a normal end of stream; a cancelled loop exits without it.
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf, 0, numread);
                }
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, from connecting, reading or writing, reports one generic failure.
                mHandler.sendEmptyMessage(DOWN_FAIL);
            }
        }
    };


    /**
     * Created without a Looper argument, so it binds to the constructing thread's looper; build
     * this class on the main thread, because the cases below touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    break;

                case DOWN_OVER:
                    // Renames only if the temp file exists; installAPK then checks the final file
                    // itself.
                    File oFile= new File(saveFileName );
                    if(oFile.exists()){
                        FileUtils.INSTANCE.renameFile(saveFileName,finalApkFileName);
                    }
                    installAPK();
                    break;

                case FILE_EXIST: //本地已存在的
                    // A reused file skips the download, so the bar jumps straight to full.
                    progress=100;
                    mProgress.setProgress(progress);
                    installAPK();
                    break;

                case DOWN_FAIL: //下载失败
                    downloadAlertDialog.dismiss();
                    Toast.makeText(mContext, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    };

    private void installAPK() {
        if (downloadAlertDialog!=null) {
            // Reveals the positive button slot left unset in showDownloadDialog, letting the user
            // open savePath even when installation does not start.
            Button button_yes = downloadAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button_yes.setText("打开下载目录");
            button_yes.setVisibility(View.VISIBLE);
            button_yes.setOnClickListener(view -> {
                FileUtils.INSTANCE.openAssignFolder(mContext,savePath);
            });
        }

        File oFile= new File(finalApkFileName);
        // Returns silently if the final file is missing, e.g. when the rename did not happen.
        if (!oFile.exists())  return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        //Android 7.0 分享文件需要添加临时读取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //文件路径的Uri
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Android 7.0 and later reject exposed file URIs, so a content URI from FileProvider
            // is used; this authority must match the provider declared for the app.
            Uri pathUrl = FileProvider.getUriForFile(mContext,"com.zy.callrecord_release.fileprovider", oFile);
            intent.setDataAndType(pathUrl, "application/vnd.android.package-archive");

            //版本在O及以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //是否有安装位置来源的权限
                boolean haveInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
                // Without install permission it shows the retry dialog, requests the permission,
                // opens the settings page and returns; installing resumes only when the user taps
                // the retry button, which calls installAPK again.
                if (!haveInstallPermission) {
                    //没有权限就申请权限
                    showRequestPermissionDialog();
                    // Casts mContext to Activity, so on this path the context must be an Activity.
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},6666);
                    //引导用户自己去设置页面选择权限
                    startInstallPermissionSettingActivity();
                    return;
                }
            }

        } else {
            intent.setDataAndType(Uri.fromFile(oFile), "application/vnd.android.package-archive");
            // setFlags replaces all flags, so the NEW_TASK flag is set only on this pre-N branch
            // and the grant-read flag only on the other.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        mContext.startActivity(intent);
    }



    /**
     * 引导用户到设置页面打开权限，也可以不跳，弹出框提示用户手动打开
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // Points the settings screen at this fixed package name, which must match the installed
        // app's id.
        Uri packageUri = Uri.parse("package:com.zy.callrecord_release");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        mContext.startActivity(intent);
    }

    /**
     * 弹出框提示用户权限相关信息
     * 需要手动再执行一次安装
     */
    private void showRequestPermissionDialog() {
        // Offers a manual retry after the user grants the permission in settings; it cannot be
        // dismissed by back-press, only by its buttons.
        AlertDialog.Builder permissDg = new AlertDialog.Builder(mContext);
        permissDg.setTitle("请允许安装未知应用的权限");
        permissDg.setNegativeButton("以后再说", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        permissDg.setPositiveButton("我已允许了,重试安装", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    installAPK();
                }
            }
        });
        AlertDialog dialog = permissDg.create();
        dialog.setCancelable(false); //禁止用户取消本对话框
        dialog.show();
    }



    // 以浏览器方式进行下载
    private void openDownloadUrlByBrowers(){
        // Nothing is opened for an empty URL.
        if (apkUrl.isEmpty()) return;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(apkUrl);
        intent.setData(content_url);
        // With a null context the intent is built but never started.
        if (mContext!=null){
            mContext.startActivity(intent);
        }
    }


}
