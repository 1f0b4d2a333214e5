/*
 * Asks the system ActivityManager whether a service class, a process, a package's tasks or an
 * activity is running, and stops the app's foreground call service. The helpers share no state:
 * each reads its own fresh list of running services, tasks or processes and scans it.
 */
package com.zy.callrecord.utils.helper;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zy.callrecord.service.CallForeGroundService;
import com.zy.callrecord.utils.LogUtils;

import java.util.List;

public final class ServiceHelper {


	/**
	 * Compares fully qualified class names against at most 1024 running services and stops at the
	 * first match.
	 */
	public static boolean isServiceRunning(final Context mContext,Class<? extends Service> clazz) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager)
				mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList
				= activityManager.getRunningServices(1024);

		for (int i = 0; i < serviceList.size(); i++) {
			if (clazz.getName().equals(serviceList.get(i).service.getClassName().toString())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}


	/**
	 * Returns 1 when the package owns the top activity of the first listed task, 2 when it tops
	 * another of the first 20 tasks, and 0 otherwise (also when no task is listed).
	 */
	public static int isAppAlive(Context context, String packageName) {

		ActivityManager activityManager =
				(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(20);
		// 应用程序位于堆栈的顶层
		if (!tasksInfo.isEmpty() && tasksInfo.get(0).topActivity.getPackageName().equals(packageName)) {
			return 1;
		}else{
			for(ActivityManager.RunningTaskInfo rti : tasksInfo){
				if (rti.topActivity.getPackageName().equals(packageName)) {
					return 2;
				}
			}
		}
		// 程序没有在运行
		return 0;
	}

	/**
	 * Compares the exact process name with each running app process; the loop keeps scanning after
	 * a match, but the result stays true once set.
	 */
	public static boolean isProessRunning(Context context, String proessName) {
		boolean isRunning = false;
		ActivityManager activityManager  =
				(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> lists
				= activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo si : lists) {
			if (si.processName.equals(proessName)) {
				isRunning = true;
			}
		}
		return isRunning;
	}



	/**
	 * Resolves the activity component for cls and returns true only if it is the base activity of
	 * one of up to 10 running tasks; a class that does not resolve gives false without reading
	 * tasks.
	 */
	public static boolean isExsitMianActivity(Context context,Class<?> cls) {
		Intent main = new Intent(context, cls);
		ComponentName info = main.resolveActivity(context.getPackageManager());
		if (info !=null) {
			ActivityManager activityManager =
					(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(10);
			for (ActivityManager.RunningTaskInfo taskInfo: list) {
				if (taskInfo.baseActivity.equals(info)) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * @param packgename 查看的包名如果为null则查看当前的包名
	 * @param context 上下文
	 * 返回该包名应用程序在手机上是否打开
	 * 当结果为true时表示应用程序已经打开
	 * 当结果为false时表示应用程序并未打开
	 * */
	public  Boolean checkAppIsRun(Context context,String packgename){
		if (packgename == null) {
			packgename = context.getPackageName();
		}
		ActivityManager activityManager =
				(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans up to 100 tasks and counts a match on either the top or the base activity's
		// package, so the app counts as running even when another app's activity sits on top of
		// its task.
		List<ActivityManager.RunningTaskInfo> assList = activityManager.getRunningTasks(100);
		Boolean isAppRunning = false;
		for(ActivityManager.RunningTaskInfo running : assList){
			if (packgename.equals(running.topActivity.getPackageName()) ||
					packgename.equals(running.baseActivity.getPackageName())){
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}


	
	/**
	 * 停止后台的service
	 */
	public static void stopMainService(Context ctx) {
		// Failures from stopService are caught and only printed, so callers never see an
		// exception; the two log lines mark the start and the end of the stop request.
		try {
			LogUtils.i(CallForeGroundService.class.getName());
			ctx.stopService(new Intent(ctx, CallForeGroundService.class));
			LogUtils.i(CallForeGroundService.class.getName()+"over");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	

}
