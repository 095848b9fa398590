/*
 * Tracks whether the device has an active or connecting network and reports it to registered
 * callbacks on each connectivity broadcast. The result is kept in one static flag that onReceive,
 * the delayed recheck and NetWorkAvailable all share. When a broadcast finds no network, one
 * recheck is scheduled three minutes later. That recheck only updates the flag and does not call
 * the callbacks.
 */
package com.brilerix.im.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.alvolia.meetyou.application.HuiyouApplication;

public class TiNetworkChangeReceiver extends BroadcastReceiver {
	private static final TiTracer logger = TiTracer.create(TiNetworkChangeReceiver.class);
	/**
	 * Created when the class loads, and the private constructor keeps it the only instance, so its
	 * Handler binds to the looper of the thread that loads the class.
	 */
	private static TiNetworkChangeReceiver instance = new TiNetworkChangeReceiver();
	private static boolean netAvailable = false;
	/**
	 * A concurrent queue lets callbacks be added or removed while processCallback iterates; a
	 * callback added twice runs twice.
	 */
	private ConcurrentLinkedQueue<TiCallback<Boolean>> callbacks = new ConcurrentLinkedQueue<TiCallback<Boolean>>();
	private Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			netAvailable = checkNetInfo(HuiyouApplication.getInstance());
		}
	};
	private final Handler handler = new Handler();
	private TiNetworkChangeReceiver() {
	}

	public static TiNetworkChangeReceiver getInstance() {
		return instance;
	}

	public void addCallback(TiCallback<Boolean> callback) {
		callbacks.add(callback);
	}

	public void removeCallback(TiCallback<Boolean> callback) {
		callbacks.remove(callback);
	}



	@Override
	public void onReceive(Context context, Intent intent) {
		netAvailable = checkNetInfo(context);
		processCallback();
		// Any pending recheck is cancelled first, so at most one is ever queued, and a broadcast
		// that reports a network cancels it outright.
		handler.removeCallbacks(checkRunnable);
		if (!netAvailable)
			handler.postDelayed(checkRunnable, 180000);
	
	}


	public void processCallback(){
		// A callback that throws is logged, and the remaining callbacks still run.
		for (TiCallback<Boolean> callback : callbacks)
			try {
				callback.process(netAvailable);
			} catch (Exception ex) {
				if(logger.InfoAvailable())
				logger.Info("NetWorkAvailable：" + netAvailable, ex);
			}
	}


	public static boolean NetWorkAvailable(Context context) {
		// A true flag is returned without querying the system; only false triggers a fresh check.
		if (!netAvailable)
			// 如果网络状态不可用再去检测一次当前的网络状态
			netAvailable = instance.checkNetInfo(context);
		return netAvailable;
	}
	
	public boolean checkNetInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean status = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (status) {
			String name = info.getTypeName();
			if(logger.InfoAvailable())
				logger.Info("mark, 当前网络名称：" + name + "\r\n" + info + "\r\n" + activeNetworkInfo);
		} else {
			if(logger.InfoAvailable())
				logger.Info("mark, 没有可用网络\r\n" + info + "\r\n" + activeNetworkInfo);
		}
		return status;
	}
}
