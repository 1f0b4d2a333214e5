/*
 * Bridge object whose @JavascriptInterface methods let page script show a toast, save an image
 * from a source string, and read the extra data string given at construction.
 */
package com.zy.callrecord.utils.webview;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.zy.callrecord.utils.LogUtils;
import com.zy.callrecord.utils.image.ImageUtils;

public class WebViewJavaScriptFunction {
    private final String TAG=WebViewJavaScriptFunction.class.getSimpleName();

    private Context context;
    private String extraData;


    public WebViewJavaScriptFunction(Context context,String extraData ) {
        this.context = context;
        this.extraData=extraData;

    }

    @JavascriptInterface
    public void toast(String txt) {
        // Blank text is ignored, so no empty toast appears.
        if (StringUtil.isBlank(txt)) {
            return;
        }
        LogUtils.d(TAG, "toast---"+txt);
        Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();

    }


    /**
     * Returns true at once, because the save is only posted to the main looper; the result says
     * nothing about whether saving worked. The file name is the current time in milliseconds plus
     * .jpg, so a call at 123456 ms writes 123456.jpg.
     */
    @JavascriptInterface
    public boolean saveImage(final String imageAllSrc) {
        LogUtils.d(TAG, "saveImage---"+imageAllSrc);
        final String fileName=System.currentTimeMillis()+".jpg";
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable(){

            public void run(){
                ImageUtils.savePicture(context, fileName,imageAllSrc);
            }
        });
        return true;

    }

    @JavascriptInterface
    public String getExtraData() {
        return extraData;
    }


}
