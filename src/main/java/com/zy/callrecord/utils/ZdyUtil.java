/*
 * Singleton helper for dual-SIM phones, plus small network and id utilities. initLocalSimCardInfo
 * fills the iccId map lazily from the active subscriptions, and getIccId then reads it, keyed both
 * by slot index and by iccId. callPhoneBySimCard asks for the call permission and, once it is
 * granted, starts a call intent tagged with the wanted slot under many device-specific keys. The
 * subscription lookups need Android 5.1 or later and return empty results below it.
 */
package com.zy.callrecord.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.yanzhenjie.permission.AndPermission;
import com.zy.callrecord.App;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ZdyUtil {
    private final String TAG = ZdyUtil.class.getName().toString();
    /**
     * Keys are slot indexes as strings and the iccIds themselves, all mapping to the iccId, so
     * getIccId("0") and getIccId(anIccId) both work.
     */
    private Map<String, String> simCardIdInfoMap = new HashMap<>();//用于本地卡的iccid映射
    private static ZdyUtil simpleInstance = null;

    private ZdyUtil() {
    }

    /**
     * 单例模式获取对象实例
     */
    public static ZdyUtil getInstance() {
        if (simpleInstance == null) {
            synchronized (ZdyUtil.class) {
                if (simpleInstance == null) {
                    simpleInstance = new ZdyUtil();
                }
            }
        }
        return simpleInstance;
    }

    /**
     * 卡槽序号转iccId
     */
    public String getIccId(String simNo) {
        // The map is filled only while it is empty, so a SIM inserted after the first fill is not
        // picked up here; with no SIM found it stays empty and is queried again on the next call.
        if (simCardIdInfoMap.size() == 0) {
            initLocalSimCardInfo();
        }
        String iccId = simCardIdInfoMap.get(simNo);
        // Unknown slots and blank ids both give "", never null.
        if (StringUtil.isBlank(iccId)) {
            return "";
        } else {
            return iccId;
        }
    }

    public String uuid() {
        // Gives 32 hex characters: the random UUID with its dashes removed.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Extra keys that different dialers read for the SIM slot; the same slot number is written
     * under every key so whichever key a device reads finds it.
     */
    private final String[] simSlotName = {
            "extra_asus_dial_use_dualsim", "com.android.phone.extra.slot", "slot", "simslot", "sim_slot", "subscription",
            "Subscription", "phone", "com.android.phone.DialingMode", "simSlot", "slot_id", "simId", "simnum",
            "phone_type", "slotId", "slotIdx"
    };

    public void callPhoneBySimCard(String phoneNumber, Context context, int simCardNum) {

        AndPermission.with(context)
                .runtime()
                .permission(Manifest.permission.CALL_PHONE)
                .onDenied(permissions -> Toast.makeText(context, "拨打电话权限未开", Toast.LENGTH_SHORT).show())
                .onGranted(permissions -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                        // NEW_TASK lets the call start from a non-Activity context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.putExtra("com.android.phone.force.slot", true);
                        intent.putExtra("Cdma_Supp", true);
                        //Add all slots here, according to device.. (different device require different key so put all together)
                        for (String s : simSlotName)
                            intent.putExtra(s, simCardNum);
                        //works only for API >= 21
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ComponentName cName = new ComponentName("com.android.phone",
                                    "com.android.services.telephony.TelephonyConnectionService");
                            // The account id is the slot number as a string, tied to the telephony
                            // connection service component.
                            PhoneAccountHandle smsCard = new PhoneAccountHandle(cName, String.valueOf(simCardNum));
                            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", smsCard);
                        }
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Failures, such as no app handling ACTION_CALL, are logged and not passed
                        // to the caller.
                        LogUtils.e(TAG, e.getMessage());
                    }
                }).start();
    }


    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or the text
     * "null" when there is none; a SocketException from listing interfaces passes to the caller.
     */
    public String getLocalIPAddress() throws SocketException {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
            NetworkInterface networkInterface = en.nextElement();
            for (Enumeration<InetAddress> enAddress = networkInterface.getInetAddresses(); enAddress.hasMoreElements(); ) {
                InetAddress address = enAddress.nextElement();
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    return address.getHostAddress().toString();
                }
            }
        }
        return "null";
    }

    @SuppressLint("MissingPermission")
    public List<SubscriptionInfo> initLocalSimCardInfo() {
        // SubscriptionManager.from needs API 22; older devices get an empty list and the map stays
        // empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(App.Companion.getContext());
            List<SubscriptionInfo> simCardList = subscriptionManager.getActiveSubscriptionInfoList();
            if (null == simCardList) {
                return new ArrayList<>();
            }
            for (int i = 0; i < simCardList.size(); i++) {
                String iccId = simCardList.get(i).getIccId();
                if (!StringUtil.isBlank(iccId)) {
                    // Each SIM is stored under its iccId and under its slot index; entries from
                    // earlier calls are overwritten, not cleared.
                    simCardIdInfoMap.put(iccId, iccId);
                    simCardIdInfoMap.put(String.valueOf(simCardList.get(i).getSimSlotIndex()), iccId);
                }
            }
            return simCardList;
        }

        return new ArrayList<>();
    }

    @SuppressLint("MissingPermission")
    public SubscriptionInfo getSubscriptionInfoByiccId(String iccId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(App.Companion.getContext());
            List<SubscriptionInfo> simCardList = subscriptionManager.getActiveSubscriptionInfoList();
            if (null == simCardList) {
                return null;
            }
            for (int i = 0; i < simCardList.size(); i++) {
                String iccidNum = simCardList.get(i).getIccId();
                // iccId must be non-null; the method returns the first active subscription whose
                // iccId matches, else null.
                if (iccId.equals(iccidNum)) {

                    return simCardList.get(i);
                }
            }
            return null;
        }
        return null;
    }
}
