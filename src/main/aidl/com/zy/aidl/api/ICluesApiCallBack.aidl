package com.zy.aidl.api;

// readyDoCall 的回调，由调用方实现
interface ICluesApiCallBack {
}
