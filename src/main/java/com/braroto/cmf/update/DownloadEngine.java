/*
 * Runs a background looper thread that downloads the plugin package in two modes: a pull of one
 * given version, retried with domain switching until it works, and an upgrade check that asks the
 * server for a newer package, downloads it and records its version. Public start and stop methods
 * set volatile flags and post or remove messages on the worker handler. DownloadHandler then calls
 * handlePullMsg or handleUpgradeMsg on the worker thread; both use downloadFile and post listener
 * callbacks back through mMainHandler. The same flags cancel a download in progress between
 * chunks. init must run before startUpgrade, which does nothing until init has found an app key
 * and built the upgrade URL. Every outcome is reported through reportCmfAction with a numeric
 * result code.
 */
package com.braroto.cmf.update;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.statistics.ActionType;
import com.braroto.cmf.statistics.DataReporter;
import com.braroto.cmf.statistics.FieldType;
import com.braroto.cmf.utils.AppIdKeyUtils;
import com.braroto.cmf.utils.DeviceUtils;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.FileHelper;
import com.braroto.cmf.utils.IOUtils;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.MD5Utils;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.SPHelper;
import com.braroto.cmf.utils.StringUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class DownloadEngine extends Thread {

	private static final String STATUS_CODE_SUCCESS = "A000000"; // 接口成功返回码
	/**
	 * getUpgradeUrl fills this per request with the base URL, the current local version and the
	 * encoded MAC address.
	 */
	private static final String FORMAT_UPGRADE_URL = "%s&appversion=%s&macaddr=%s";
	
	private static final String KEY_BROADCAST_FLAG = "broadcast_flag";
	private static final String KEY_UPGRADE_RESULT = "upgrade_result"; // cmf 升级结果
	private static final String ACTION_UPGRADE_END = "com.braroto.cmf.action.UPGRADE_END"; // cmf
	private static final String ACTION_UPGRADE_START = "com.braroto.cmf.action.UPGRADE_START"; // cmf
																									
	private static final int MSG_PULL_PLUGIN = 1; // pull线程类处理
	private static final int MSG_UPGRADE_PLUGIN = 2; // 升级处理
	
	/**
	 * 3 h = 10,800,000 ms; the wait between silent-mode checks after a success, and after five or
	 * more network failures.
	 */
	public static final long DELAY_TIME_NORMAL = 3 * 3600 * 1000; // 重复升级的延迟时间
																	
	/**
	 * 2 min = 120,000 ms; used for pull retries from the 12th failure on, for early
	 * network-failure upgrade retries, and for every upgrade interval when test upgrade is on.
	 */
	public static final long DELAY_TIME_ABNORMAL = 2 * 60 * 1000; // 重复升级的延迟时间
																	
	public static final long DELAY_TIME_NETWORK_CHANGE = 10 * 1000; // 网络切换后的延迟时间
	
	private final Context mContext;
	/**
	 * When true, upgrade checks repeat on a timer and forced upgrades send start/end broadcasts;
	 * when false, one check runs and the upgrade listener is told the result.
	 */
	private final boolean mSilentMode; // 静默模式
	private final String mLeRomVersion; // le rom 版本号
	
	private String mPullPluginUrl; // pull plugin的模式下下载的url
	private String mRemotePluginMd5; // pull plugin的模式下的远端md5
	
	private String mCmfId; // cmf id
	private String mAppId; // cmf app id
	/**
	 * Sent as appversion in the upgrade query and as the current version in reports; loaded from
	 * the SPHelper key local_version and replaced after an upgrade is saved.
	 */
	private String mLocalVersion; // 当前cmf版本号
	
	/**
	 * Stays false until init finds an app key; startUpgrade and stopUpgrade return at once while
	 * it is false.
	 */
	private boolean mUpgradeEnabled; // cmf升级是否可用
	private String mUpgradeBaseUrl; // cmf升级url
	
	private final DownloadHandler mDownloadHandler; // 子线程消息处理
	private final Handler mMainHandler; // 主线程消息处理
	
	private OnPullCompleteListener mOnPullCompleteListener; // pull plugin的模式下的下载完成监听
	
	/**
	 * Volatile because start, stop and close run on caller threads while the worker reads these
	 * flags, including inside the downloadFile loop to cancel.
	 */
	private volatile boolean mPullStartFlag; // pull plugin的模式下标志, true为已启动
	private volatile boolean mUpgradeStartFlag; // 升级启动标志, true为已启动
	
	/**
	 * Consecutive pull failures since startPull; it picks the retry domain and the retry delay.
	 */
	private volatile int mPullFailedNum; // pull plugin失败次数
	
	private OnUpgradeCompleteListener mOnUpgradeCompleteListener; // 升级完成监听
	
	/**
	 * Counts only network failures; startUpgrade and every successful check reset it to 0.
	 */
	private volatile int mUpgradeFailedNum; // 静默模式中升级失败的次数
	/**
	 * Volatile so getDownloadPercentage can read progress from another thread while the worker
	 * writes it.
	 */
	private volatile int mDownloadPercent; // 升级下载完成百分比
	
	private Looper mLooper;
	
	/**
	 * Set by upgradePlugin when the query returns nothing or the download fails; handleUpgradeMsg
	 * reads it on the same worker thread to choose the retry delay.
	 */
	private boolean mUpgradeFailByNetwork;
	
	public interface OnPullCompleteListener {
		
		/**
		 * 下载完成回调接口
		 */
		void onPullComplete(boolean isSuccess);

	}
	
	public interface OnUpgradeCompleteListener {
		
		/**
		 * 升级完成回调接口
		 */
		void onUpgradeComplete(boolean isSuccess);

	}

	/**
	 * Bound to the engine's own looper, so pull and upgrade work run one at a time on a single
	 * background thread.
	 */
	private final class DownloadHandler extends Handler {
		
		private final DownloadEngine mDownloadEngine;
		
		public DownloadHandler(Looper looper, DownloadEngine downloadEngine) {
			super(looper);
			mDownloadEngine = downloadEngine;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PULL_PLUGIN:
				mDownloadEngine.handlePullMsg((String) msg.obj);
				break;

			case MSG_UPGRADE_PLUGIN:
				mDownloadEngine.handleUpgradeMsg();
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * start() runs first, and getLooper then blocks the caller until run has prepared the looper,
	 * so the worker handler can bind to it. mMainHandler uses the calling thread's looper when it
	 * has one, else the main looper; listener callbacks arrive there.
	 */
	public DownloadEngine(Context context, boolean silentMode) {
		start();
		
		this.mContext = context;
		mSilentMode = silentMode;
		mLeRomVersion = DeviceUtils.getLeRomVersion();
		mLocalVersion = SPHelper.getInstance(mContext).getString("local_version");
		
		mDownloadHandler = new DownloadHandler(getLooper(), this);
		mMainHandler = new Handler((Looper.myLooper() != null) ? Looper.myLooper() : Looper.getMainLooper());
	}
	
	@Override
	public void run() {
		Looper.prepare();
		// Publishing under the lock and calling notifyAll wakes a constructor thread waiting in
		// getLooper.
		synchronized (this) {
			mLooper = Looper.myLooper();
			notifyAll();
		}
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		// Processes messages until close quits the looper.
		Looper.loop();
	}
	
	public void init(String appId, String cmfid, String appchannel) {
		mAppId = appId;
		mCmfId = cmfid;
		
		String appKey = AppIdKeyUtils.getAppKey(mAppId);
		
		// Without an app key only upgrades are disabled; pulls do not depend on this.
		if (StringUtils.isEmpty(appKey)) {
			Logger.i("upgrade key is empty, can't upgrade detection.");
			
			mUpgradeEnabled = false;
			
			return;
		}
		
		mUpgradeEnabled = true;
		
		// 拼装url
		StringBuilder builder = new StringBuilder(DomainHelper.getInstance().getPluginUpgradeUrl());
		// Parameters are appended straight after the domain URL with no separator, so that URL
		// must already end where a query parameter can begin.
		builder.append("appkey=").append(appKey);
		builder.append("&appid=").append(URLEncoder.encode(mAppId));
		if (!StringUtils.isEmpty(appchannel)) {
			builder.append("&app_channel=").append(URLEncoder.encode(appchannel));
		}
		builder.append("&devmodel=CMFID").append(URLEncoder.encode(mAppId));
		builder.append("&devmodel2=").append(URLEncoder.encode(Build.MODEL));
		builder.append("&package_name=").append(URLEncoder.encode(mContext.getPackageName()));
		// Version and MAC are left out here and added by getUpgradeUrl on each request, since both
		// can change between checks.
		mUpgradeBaseUrl = builder.toString().trim();
	}
	
	public boolean isUpgradeEnabled() {
		return mUpgradeEnabled;
	}
	
	public void startPull(String version, String md5, String serialNumber) {
		// Ignored while a pull is running, so the first call's version and md5 stay in use until
		// stopPull or success.
		if (mPullStartFlag) {
			return;
		}
		
		Logger.i(null);
		
		mPullStartFlag = true;
		mPullFailedNum = 0;
		
		mRemotePluginMd5 = md5;
		
		mPullPluginUrl = DomainHelper.getInstance().getPluginPullUrl(version, serialNumber);
		
		// The version rides in msg.obj and is sent again with every retry.
		mDownloadHandler.sendMessage(mDownloadHandler.obtainMessage(MSG_PULL_PLUGIN, version));
	}
	
	public void stopPull() {
		if (!mPullStartFlag) {
			return;
		}
		
		Logger.i(null);
		
		// Clearing the flag stops further retries and makes a download in progress return null
		// after its next chunk; removeMessages drops a queued retry.
		mPullStartFlag = false;

		mDownloadHandler.removeMessages(MSG_PULL_PLUGIN);
	}
	
	public void startUpgrade(long delayMillis) {
		// Ignored when upgrades are disabled or already running; the first check runs after
		// delayMillis.
		if (!mUpgradeEnabled || mUpgradeStartFlag) {
			return;
		}
		
		Logger.i("delay time(%s)", StringUtils.formatTime2(delayMillis));
		
		mUpgradeStartFlag = true;
		mUpgradeFailedNum = 0;
		
		mDownloadHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PLUGIN, delayMillis);
	}
	
	public void stopUpgrade() {
		if (!mUpgradeEnabled || !mUpgradeStartFlag) {
			return;
		}
		
		Logger.i(null);
		
		mUpgradeStartFlag = false;
		mDownloadHandler.removeMessages(MSG_UPGRADE_PLUGIN);
	}
	
	/**
	 * Cancels both tasks, drops queued work and pending listener posts on both handlers, and quits
	 * the worker looper; returns false only when the thread is no longer alive.
	 */
	public boolean close() {
		Logger.i(null);
		
		mPullStartFlag = false;
		mUpgradeStartFlag = false;
		
		this.mMainHandler.removeCallbacksAndMessages(null);
		mDownloadHandler.removeCallbacksAndMessages(null);
		
		Looper looper = getLooper();
		if (looper != null) {
			looper.quit();
			return true;
		}
		
		return false;
	}
	
	private Looper getLooper() {
		// Returns null once the thread has died; otherwise waits on this object's monitor until
		// run sets mLooper. Interrupts are swallowed and the wait repeats.
		if (!isAlive()) {
			return null;
		}
		
		synchronized (this) {
			while (isAlive() && mLooper == null) {
				try {
					wait();
				} catch (Exception e) {
				}
			}
		}
		
		return mLooper;
	}
	
	private void handlePullMsg(final String version) {
		if (pullPlugin(version)) {
			// stopPull runs before the callback, so no retry is queued after success.
			stopPull();
			
			mMainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (mOnPullCompleteListener != null) {
						mOnPullCompleteListener.onPullComplete(true);
					}
				}
			});
		} else {
			// The pre-increment counts this failure before the checks below.
			Logger.i("the number of pull remote plugin failed(%s)", ++mPullFailedNum);
			
			// Only the 12th failure notifies, once; e.g. failures 1 to 11 retry at once, the 12th
			// reports false and later ones retry every 2 minutes without further callbacks.
			if (mPullFailedNum == 12) { // 连续失败12次, 通知失败
				mMainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (mOnPullCompleteListener != null) {
							mOnPullCompleteListener.onPullComplete(false);
						}
					}
				});
			}
			
			// Retries are scheduled only while the pull is still running; the domain is swapped by
			// failure count first.
			if (mPullStartFlag) {
				mPullPluginUrl = DomainHelper.getInstance().replacePullDomain(mPullPluginUrl, mPullFailedNum);
				
				// 失败12次及以上延迟2分钟
				mDownloadHandler.sendMessageDelayed(
						    mDownloadHandler.obtainMessage(MSG_PULL_PLUGIN, version), 
						    mPullFailedNum >= 12 ? DELAY_TIME_ABNORMAL : 0);
			}
		}
	}
	
	private boolean pullPlugin(String version) {
		long start = System.nanoTime();
		
		Logger.i("download the plugin file start, url(%s)", mPullPluginUrl);
		
		// needHost true marks a pull, so the Host header is set and mPullStartFlag governs
		// cancellation.
		byte[] bytes = downloadFile(mPullPluginUrl, true);
		
		if (bytes == null) {
			Logger.i("download the plugin file failed.");
			
			// Codes under LOAD: -2 download failed, -5 md5 mismatch, -7 save failed, 0 saved.
			reportCmfAction(ActionType.LOAD.getName(), version, null, -2);
			
			return false;
		}
		
		try {
			Logger.i("download the plugin file success, spend time(%s)", StringUtils.formatTime(System.nanoTime() - start));
			
			start = System.nanoTime();
			String md5 = MD5Utils.getByteMD5(bytes);
			// An empty expected md5 counts as a mismatch, so a pull started without md5 always
			// fails.
			if (!StringUtils.isEmpty(mRemotePluginMd5) && mRemotePluginMd5.equalsIgnoreCase(md5)) {
				// The pulled package goes to APK_NAME_CMF_NATIVE, while an upgrade writes
				// APK_NAME_CMF_DOWNLOAD.
				if (FileHelper.writeFile(bytes, PluginManager.getApkRootPath(mContext) + PluginManager.APK_NAME_CMF_NATIVE)) {
					Logger.i("sava the plugin file to local success, spend time(%s)", StringUtils.formatTime(System.nanoTime() - start));
					
					reportCmfAction(ActionType.LOAD.getName(), version, null, 0);
					
					return true;
				}
				
				Logger.i("sava the plugin file to local failed.");
				
				reportCmfAction(ActionType.LOAD.getName(), version, null, -7);

				return false;
			}
			
			Logger.i("check the plugin file md5 error, read md5(%s), config md5(%s)", md5, mRemotePluginMd5);
			
			reportCmfAction(ActionType.LOAD.getName(), version, null, -5);
			
			return false;
		} finally {
			bytes = null;
		}
	}

	private void handleUpgradeMsg() {
		final boolean isSuccess = upgradePlugin();
		// Outside silent mode the check runs once: the flag is cleared and the listener gets the
		// result.
		if (!mSilentMode) {
			stopUpgrade();
			
			mMainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (mOnUpgradeCompleteListener != null) {
						mOnUpgradeCompleteListener.onUpgradeComplete(isSuccess);
					}
				}
			});
		} else {
			// In silent mode the task reschedules itself as long as mUpgradeStartFlag stays set.
			if (isSuccess) { // 升级成功
				mUpgradeFailedNum = 0;
				
				if (mUpgradeStartFlag) {
					long delayTime = DomainHelper.getInstance().isTestUpgrade() ? DELAY_TIME_ABNORMAL : DELAY_TIME_NORMAL;
					
					Logger.i("delay time(%s)", StringUtils.formatTime2(delayTime));
					
					mDownloadHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PLUGIN, delayTime);
				}

				return;
			}
			
			// 升级失败
			if (mUpgradeFailByNetwork) {
				Logger.i("the number of network reason to upgrade remote plugin failed(%s)", ++mUpgradeFailedNum);
			}
			
			// Example: test upgrade always waits 2 minutes; otherwise network failures 1 to 4
			// retry after 2 minutes, the 5th and later wait 3 hours, and other failures wait 3
			// hours.
			if (mUpgradeStartFlag) {
				// 网络原因失败未满5次时短延迟重试, 否则按正常周期
				long delayTime = DomainHelper.getInstance().isTestUpgrade() ? DELAY_TIME_ABNORMAL
						: mUpgradeFailedNum >= 5 ? DELAY_TIME_NORMAL
						: mUpgradeFailByNetwork ? DELAY_TIME_ABNORMAL : DELAY_TIME_NORMAL;
				
				Logger.i("delay time(%s)", StringUtils.formatTime2(delayTime));
				
				mDownloadHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PLUGIN, delayTime);
			}
		}
	}
	
	private boolean upgradePlugin() {
		final long start = System.nanoTime();
		// Reset on every check so a network failure from an earlier check cannot shorten the next
		// delay.
		mUpgradeFailByNetwork = false;
		
		String url = getUpgradeUrl();
		Logger.i("upgrade request start, url(%s)", url);
		
		String json = NetworkUtils.doHttpGet(url, true, 5, 5, 10);
		
		Logger.i("upgrade request end, spend time(%s), json(%s)", StringUtils.formatTime(System.nanoTime() - start), json);
		
		// 请求是否成功
		if (StringUtils.isEmpty(json)) {
			// An empty response counts as a network failure and is reported under UPGRADE with -1.
			reportCmfAction(ActionType.UPGRADE.getName(), mLocalVersion, null, -1);
			mUpgradeFailByNetwork = true;
			
			return false;
		}
		
		byte[] pluginData = null;
		String remoteVersion = null;
		boolean isSendBroadcast = false;
		try {
			// getString, getJSONObject and getInt throw when a key is missing; the catch below
			// reports RESULT -1.
			JSONObject root = new JSONObject(json);
			
			// 判断状态码
			String statusCode = root.getString("code");
			if (!STATUS_CODE_SUCCESS.equals(statusCode)) {
				Logger.i("abnormal status code(%s)", statusCode);
				
				reportCmfAction(ActionType.UPGRADE.getName(), mLocalVersion, null, -1);
				
				return false;
			}
			
			// 升级标志, 1为需要升级
			JSONObject data = root.getJSONObject("data");
			int upgrade = data.getInt("upgrade");
			// Returning true with no download makes silent mode wait the normal interval; result 1
			// is reported with the local version as both versions.
			if (1 != upgrade) {
				Logger.i("don't need to upgrade, upgrade value(%s)", upgrade);
				
				reportCmfAction(ActionType.UPGRADE.getName(), mLocalVersion, mLocalVersion, 1);
				
				return true;
			}
			
			// 获取下载信息
			remoteVersion = data.optString("version");
			
			// Result 0 under UPGRADE marks that an upgrade is offered; the download outcome is
			// reported separately under RESULT.
			reportCmfAction(ActionType.UPGRADE.getName(), mLocalVersion, remoteVersion, 0);
			
			int uptype = data.getInt("uptype");
			// A forced upgrade (uptype 1) downloads on any network; in silent mode it sends the
			// start broadcast, and isSendBroadcast makes every later exit send a matching end
			// broadcast.
			if (uptype == 1) { // 强制升级
				Logger.i("forced to upgrade, start to download data.");
				
				if (mSilentMode) {
					isSendBroadcast = sendBroadcast(true, true);
				}
			} else if (NetworkUtils.noPermissionNetwork() || NetworkUtils.isMobileNetwork()) {
				Logger.i("is not forced to upgrade, the current mobile network, not to download.");
				
				reportCmfAction(ActionType.RESULT.getName(), mLocalVersion, remoteVersion, -8);
				
				return true;
			}
			
			String host = DomainHelper.getInstance().replaceG3Domain(data.getString("upurl"));
			Logger.i("download the plugin file start, url(%s)", host);
			
			long start2 = System.nanoTime();
			// needHost false: no Host header is set and mUpgradeStartFlag governs cancellation.
			pluginData = downloadFile(host, false);
			if (pluginData == null) {
				Logger.i("download the plugin file failed.");
				
				reportCmfAction(ActionType.RESULT.getName(), mLocalVersion, remoteVersion, -2);
				
				if (isSendBroadcast) {
					sendBroadcast(false, false);
				}
				
				// Only an empty response and a failed download count as network failures; md5 and
				// save failures leave the flag false.
				mUpgradeFailByNetwork = true;
				
				return false;
			}
			
			// 验证文件md5
			Logger.i("download the plugin file success, spend time(%s)", StringUtils.formatTime(System.nanoTime() - start2));
			
			start2 = System.nanoTime();
			String md5 = MD5Utils.getByteMD5(pluginData);
			String remoteMd5 = data.optString("filemd5");
			// Compared ignoring case; optString yields an empty string when filemd5 is absent.
			if (!remoteMd5.equalsIgnoreCase(md5)) {
				Logger.i("check the plugin file md5 error, read md5(%s), server md5(%s)", md5, remoteMd5);
				
				reportCmfAction(ActionType.RESULT.getName(), mLocalVersion, remoteVersion, -5);
				
				if (isSendBroadcast) {
					sendBroadcast(false, false);
				}
				
				return false;
			}
			
			// 保存到本地
			if (!FileHelper.writeFile(pluginData, PluginManager.getApkRootPath(mContext) + PluginManager.APK_NAME_CMF_DOWNLOAD)) {
				Logger.i("sava the plugin file to local failed.");
				
				reportCmfAction(ActionType.RESULT.getName(), mLocalVersion, remoteVersion, -7);
				
				if (isSendBroadcast) {
					sendBroadcast(false, false);
				}
				
				return false;
			}
			
			reportCmfAction(ActionType.RESULT.getName(), mLocalVersion, remoteVersion, 0);
			// Updating mLocalVersion makes the next query and reports send the new version; both
			// preference keys are written, then committed together.
			mLocalVersion = remoteVersion;
			
			SPHelper spHelper = SPHelper.getInstance(mContext);
			spHelper.putString("local_version", remoteVersion);
			spHelper.putString("use_version", remoteVersion);
			spHelper.commit();
			
			Logger.i("sava the plugin file to local success, spend time(%s)", StringUtils.formatTime(System.nanoTime() - start2));
			
			if (isSendBroadcast) {
				sendBroadcast(false, true);
			}
			
			return true;
		} catch (Exception e) {
			Logger.e(e, null);
			
			reportCmfAction(ActionType.RESULT.getName(), mLocalVersion, remoteVersion, -1);
			
			if (isSendBroadcast) {
				sendBroadcast(false, false);
			}
			
			return false;
		} finally {
			pluginData = null;
		}
	}

	private String getUpgradeUrl() {
		// 先取以太网mac, 如果没有则去无线mac, 都没有则传""
		String mac = NetworkUtils.getEthMac(NetworkUtils.DELIMITER_COLON);
		if (StringUtils.isEmpty(mac)) {
			mac = NetworkUtils.getWlanMac(NetworkUtils.DELIMITER_COLON);
		}
		
		return String.format(FORMAT_UPGRADE_URL, 
				    mUpgradeBaseUrl, mLocalVersion, mac == null ? "" : URLEncoder.encode(mac));
	}
	
	/**
	 * Returns true when either send attempt completed without an exception; only the start result
	 * is used by callers.
	 */
	private boolean sendBroadcast(boolean isStart, boolean success) {
		Intent intent = null;
		if (isStart) { // 开始广播
			intent = new Intent(ACTION_UPGRADE_START);
		} else { // 结束广播
			intent = new Intent(ACTION_UPGRADE_END);
			intent.putExtra(KEY_UPGRADE_RESULT, success);
		}
		
		String pn = mContext.getPackageName();
		// Carries the sender's package name so receivers can tell which package sent the
		// broadcast.
		intent.putExtra(KEY_BROADCAST_FLAG, pn);
		
		try {
			mContext.sendBroadcast(intent);
			
			if (isStart) {
				Logger.i("the first times send upgrade start boradcast, process name(%s)", pn);
			} else {
				Logger.i("the first times send upgrade end boradcast, process name(%s), upgrade result(%s)", 
						pn, success ? "success" : "failed");
			}
			
			return true;
		} catch (Exception e) {
			Logger.e(e, "the first times send upgrade %s boradcast failed, process name(%s)", (isStart ? "start" : "end"), pn);
			
			try { // 尝试另一种发送方式
				// 仅发送给已注册的接收者, 用于开机完成前
				intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
				mContext.sendBroadcast(intent);
				
				if (isStart) {
					Logger.i("the second times send upgrade start boradcast before boot completed, process name(%s)", pn);
				} else {
					Logger.i("the second times send upgrade end boradcast before boot completed, process name(%s), upgrade result(%s)", 
							pn, success ? "success" : "failed");
				}
				
				return true;
			} catch (Exception e1) {
				Logger.e(e1, "the second times send upgrade %s boradcast failed, process name(%s)", (isStart ? "start" : "end"), pn);
				
				return false;
			}
		}
	}
	
	private void reportCmfAction(String act, String version, String newVersion, int result) {
		// Nothing is reported without network, so outcomes reached offline are not sent.
		if (!NetworkUtils.hasNetwork()) {
			return;
		}
		
		HashMap<String, String> field = new HashMap<String, String>();
		field.put(FieldType.ACT.getName(), act); // 行为Action
		field.put(FieldType.TIME.getName(), String.valueOf(System.currentTimeMillis())); // 时间
		field.put(FieldType.APPID.getName(), mAppId); // appId
		field.put(FieldType.CMFID.getName(), mCmfId); // cmf id
		field.put(FieldType.DID.getName(), DeviceUtils.getIMEI(mContext)); // 设备ID
		
		String macAddr = null;
		// The MAC field lists the active interface's address first and the other one after '*',
		// e.g. ethernet then wlan when on ethernet.
		if (NetworkUtils.isEthernetNetwork()) {
			macAddr = NetworkUtils.getEthMac(NetworkUtils.DELIMITER_COLON);
			String wifiMacAddr = NetworkUtils.getWlanMac(NetworkUtils.DELIMITER_COLON);
			if (!StringUtils.isEmpty(wifiMacAddr)) {
				macAddr += "*" + wifiMacAddr;
			}
		} else {
			macAddr = NetworkUtils.getWlanMac(NetworkUtils.DELIMITER_COLON);
			String ethMacAddr = NetworkUtils.getEthMac(NetworkUtils.DELIMITER_COLON);
			if (!StringUtils.isEmpty(ethMacAddr)) {
				macAddr += "*" + ethMacAddr;
			}
		}
		field.put(FieldType.MAC.getName(), macAddr); // 网卡mac地址
		
		field.put(FieldType.NT.getName(), NetworkUtils.getNetworkName()); // 当前网络
		field.put(FieldType.DT.getName(), DeviceUtils.getDeviceName()); // 当前设备
		field.put(FieldType.CMFV.getName(), version); // 当前CMF版本
		// The update method is always reported as 3.
		field.put(FieldType.UM.getName(), String.valueOf(3)); // 当前更新方式
		field.put(FieldType.SCMFV.getName(), newVersion); // 当前服务端更新版本
		field.put(FieldType.ROMV.getName(), mLeRomVersion); // LeRom 版本
		field.put(FieldType.RESULT.getName(), String.valueOf(result)); // 更新结果
		
		// 上报action
		DataReporter.getInstance().reportCmfAction(field);
	}
	
	/**
	 * 
	 * @param url        下载url
     * @param needHost  是否为pull的接口, 为true时加上Host字段
     *                  若url以http://so.cde开头, 则不加
	 * @return 下载的数据, 失败、取消或超时时为null
	 */
	public byte[] downloadFile(String url, boolean needHost) {
		// Measured before connecting, so the 20 s limit covers connecting and headers too.
		long start = System.currentTimeMillis();
        mDownloadPercent = 0;
        
        byte[] buf = null;
        InputStream in = null;
        NetworkUtils.PoolingByteArrayOutputStream out = null;
        HttpURLConnection urlConnection = null;        
        try {
        	urlConnection = NetworkUtils.getHttpURLConnection(url, 5, 5);
        	// URLs with this prefix get no Host header even for pulls.
        	if (needHost && !url.startsWith("http://so.cde")) {// 针对pull的接口,http://so.cde前缀不用加,其它都加上
        		Logger.i("set host(%s)", DomainHelper.getInstance().getPluginPullDomain());
        		urlConnection.setRequestProperty("Host",DomainHelper.getInstance().getPluginPullDomain());
        	}
        	
        	int code = urlConnection.getResponseCode();
        	int length = urlConnection.getContentLength();
        	Logger.i("server(%s:%s), response code(%s), content length(%s), content type(%s), content encoding(%s), url(%s)", 
        			    urlConnection.getURL().getHost(), urlConnection.getURL().getDefaultPort(), 
        			    code, StringUtils.formatSize(new DecimalFormat("##.##"), length),
        			    urlConnection.getContentType(), urlConnection.getContentEncoding(), url);
        	// A non-200 status returns null without calling checkNetworkAbnormal, which runs only
        	// for exceptions.
        	if (code != HttpURLConnection.HTTP_OK) {
        		return null;
        	}
        	
        	in = urlConnection.getInputStream();
        	out = new NetworkUtils.PoolingByteArrayOutputStream(NetworkUtils.sByteArrayPool);
        	// A 10,240-byte buffer from the shared pool; the finally block returns it on every
        	// path.
        	buf = NetworkUtils.sByteArrayPool.getBuf(1024 * 10);
        	
        	// 需要下载的字节数超过20s, 则判为超时
        	int count = -1;
        	int downloadSize = 0;
        	while ((count = in.read(buf)) != -1) {
        		out.write(buf, 0, count);
        		downloadSize += count;
        		
        		if (length > 0) {
        			// Long math keeps large files from overflowing int; e.g. 5,120 of 20,480 bytes
        			// gives 25.
        			mDownloadPercent = (int) (100L * downloadSize / length);
        			Logger.d("download size(%s), file size(%s), download percent(%s)", downloadSize, length, mDownloadPercent);
        		}
        		
        		// Stops once the declared length is reached; when the length is unknown (-1)
        		// reading continues to end of stream.
        		if (downloadSize == length) { // 判断是否下载完成
        			break;
        		}
        		
                // Checked only after a read returns, so a blocked read is not cut short here; the
                // pull flag cancels pulls and the upgrade flag cancels upgrades.
                if (((!needHost && !mUpgradeStartFlag) || (needHost && !mPullStartFlag)) || 
        				System.currentTimeMillis() - start > 20 * 1000) {
                	// 取消或超时
        			Logger.w("task %s, url(%s)", ((!needHost && !mUpgradeStartFlag) || (needHost && !mPullStartFlag) ? "canceled" : "timeout"), url);
        			
        			mDownloadPercent = 0;
        			
        			return null;
        		}
			}
        	
        	// Reached after end of stream or a full declared length.
        	mDownloadPercent = 100; // 下载完成
        	
        	return out.toByteArray();
        } catch (Exception e) {
        	Logger.e(e, null);
        	
        	mDownloadPercent = 0;
        	
        	// Failures thrown here are passed on together with the URL.
        	NetworkUtils.checkNetworkAbnormal(url, e);
        	
        	return null;
        } finally {
        	// Cleanup runs on success, failure and cancellation alike; disconnect errors are only
        	// logged.
        	NetworkUtils.sByteArrayPool.returnBuf(buf);
        	IOUtils.closeSilently(out);
        	IOUtils.closeSilently(in);
        	try {
        		if (null != urlConnection) urlConnection.disconnect();
        	} catch (Throwable e) {
        		Logger.e(e.toString());
        	}
        }
	}

	public int getDownloadPercentage() {
		// Stays 0 when the server sends no content length, until the download completes and sets
		// 100.
		return mDownloadPercent;
	}
	
	public void setOnPullCompleteListener(OnPullCompleteListener listener) {
		// Called on mMainHandler's looper, with true on success or false once after 12 failures.
		mOnPullCompleteListener = listener;
	}

	public void setOnUpgradeCompleteListener(OnUpgradeCompleteListener listener) {
		mOnUpgradeCompleteListener = listener;
	}
	
}
