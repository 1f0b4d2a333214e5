/*
 * Decides from a role code kept in shared preferences whether admin features apply, and shows or
 * hides a view to match; adminFeatures relies on hasAdminFeatures for that check.
 */
package com.zy.callrecord.utils.helper;

import android.view.View;

import anet.channel.util.StringUtils;

import com.zy.callrecord.utils.SPTool;

/**
 * 跟功能权限相关的help类
 */

public class FeaturePermissionHelper {


    enum RoleCodeEnum {
        common_normal,
        common_admin;
    }

    /**
     * Only the exact, case-sensitive value "common_admin" under key call_user_role_code gives
     * true; a blank value, including the empty default, or any other value gives false.
     */
    public static boolean hasAdminFeatures() {
        String roleCodeName = SPTool.INSTANCE.get("call_user_role_code", "");
        if (StringUtils.isBlank(roleCodeName)) {
            return false;
        }
        if (RoleCodeEnum.common_admin.name().equals(roleCodeName)) {
            return true;
        } else {
            return false;
        }
    }


    //管理员功能显示
    public static void adminFeatures(View tagView) {
        if (null == tagView) {
            return;
        }

        if (hasAdminFeatures()) {
            tagView.setVisibility(View.VISIBLE);
        } else {
            tagView.setVisibility(View.GONE);
        }
        tagView.invalidate();

    }
}
