package com.zy.aidl.api;

import com.zy.aidl.api.ICluesApiCallBack;

// 线索拨号接口：外部（企微助手）绑定 WxWorkCallFloatingService 后调用
interface ICluesApi {
    String getNewPhone();
    int readyDoCall(String phone, ICluesApiCallBack goOn);
}
