/*
 * Handles uncaught exceptions: it logs the thread name and message, renders the full stack trace
 * to a string, and saves that text as a timestamped .txt file. The file goes under a crashLog
 * folder in the app's external Android/data directory. The target path is computed when the
 * handler is created, using App's context. The file write runs on a separate new thread.
 */
package com.zy.callrecord.exception;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zy.callrecord.App;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

    private String TAG = this.getClass().getName();

    /**
     * Built when the instance is created, so App's context must already be available, giving for
     * example <external storage>/Android/data/<package name>/crashLog.
     */
    private String logFilePath = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + App.Companion.getContext().getPackageName() + File.separator + "crashLog";

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // 获取发生异常的异常信息并通过log打印出来
        Log.e(TAG, "程序出现异常了"
                + "Thread = " + t.getName() + "\n"
                + "Throwable = " + e.getMessage());
        String stackTraceInfo = getStackTraceInfo(e);
        Log.e(TAG, stackTraceInfo);
        // 把异常信息保存到本地
        saveThrowableMessage(stackTraceInfo);
    }

    /**
     * 获取输出栈中的信息
     */
    private String getStackTraceInfo(final Throwable throwable) {
        // printStackTrace writes the causes as well. A failure yields "", which
        // saveThrowableMessage treats as nothing to save.
        PrintWriter pw = null;
        StringWriter sw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            return sw.toString();
        } catch (Exception e) {
            return "";
        } finally {
            // Closing the PrintWriter also closes the StringWriter beneath it, which has no effect
            // on its text.
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * 保存异常信息到文件中
     */
    private void saveThrowableMessage(final String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            return;
        }
        File file = new File(logFilePath);
        // If the directory cannot be created, nothing is written and no error is reported.
        if (!file.exists()) {
            boolean mkdirs = file.mkdirs();
            if (mkdirs) {
                writeStringToFile(errorMessage, file);
            }
        } else {
            writeStringToFile(errorMessage, file);
        }
    }

    /**
     * Names each file by the current millisecond, so two saves in the same millisecond write to
     * the same name. getBytes uses the platform default charset.
     */
    private void writeStringToFile(final String errorMessage, final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayInputStream bais = null;
                FileOutputStream outputStream = null;
                try {
                    bais = new ByteArrayInputStream(errorMessage.getBytes());
                    outputStream = new FileOutputStream(new File(file, System.currentTimeMillis() + ".txt"));
                    // Copies in 1024-byte chunks, so a 2500-byte trace is written as 1024, 1024
                    // and 452 bytes.
                    byte[] bytes = new byte[1024];
                    int len;
                    while ((len = bais.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, len);
                    }
                    outputStream.flush();
                    // Logs the directory path, not the file name.
                    Log.e(TAG, "程序出异常了写入本地文件成功：" + file.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Only the file stream holds a system resource; the byte array stream needs no
                    // close.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
}
