package com.braroto.cmf.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	/** LOG日志标记 */
	@SuppressWarnings("unused")
	private static final String TAG = "cmfsdk";	
	
	/** 日志等级，Trace和Debug等级共用 */
	public static final int TRACE_LEVEL = 1;
	
	/** 日志等级，Info等级 */
	public static final int INFO_LEVEL = 2;
	
	/** 日志等级，Warn等级 */
	public static final int WARN_LEVEL = 4;
	
	/** 日志等级，Error等级 */
	public static final int ERROR_LEVEL = 8;
	
	/** 日志等级，Fatal等级 */
	public static final int FATAL_LEVEL = 16;
	
	private static String sGitId;
	
	/** 日志配置默认打开Info、Warn、Error、Fatal等级 */
	private static int sLogLevel = INFO_LEVEL | WARN_LEVEL | ERROR_LEVEL | FATAL_LEVEL;

	/** 默认输出日志到控制台 */
	private static boolean sOutputToLogcat = true;
	
	/** Private Log Level */
	private static final int VERBOSE = Log.VERBOSE;
	private static final int DEBUG = Log.DEBUG;
	private static final int INFO = Log.INFO;
	private static final int WARN = Log.WARN;
	private static final int ERROR = Log.ERROR;
	

	/** for custom logger, marked with mCustomLogLevel and mCustomTag */
	
	public static final int CUSTOM_VERBOSE_LEVEL = 6;
	
	/**
	 * Custom levels are a threshold: a message prints when mCustomLogLevel is at least its level,
	 * so a larger value is more verbose. The default of 4 prints info, warn and error; 1 or below
	 * prints nothing.
	 */
	public static final int CUSTOM_DEBUG_LEVEL = 5;
	
	public static final int CUSTOM_INFO_LEVEL = 4;
	
	public static final int CUSTOM_WARN_LEVEL = 3;
	
	public static final int CUSTOM_ERROR_LEVEL = 2;
	
	private final String mCustomTag;
	
	private int mCustomLogLevel = CUSTOM_INFO_LEVEL;
	
	public Logger(String tag) {
		// An empty or null tag falls back to "cmfsdk".
		mCustomTag = StringUtils.isEmpty(tag) ? TAG : tag;
	}
	
	/**
	 * 设置自定义日志等级，例如设置为CUSTOM_WARN_LEVEL时不打印Info的log
	 */
	public void setCustomLogLevel(int logLevel) {
		mCustomLogLevel = logLevel;
	}
	
	public void vCustom(String msg) {
		if (mCustomLogLevel >= CUSTOM_VERBOSE_LEVEL) {
			print(VERBOSE, mCustomTag, buildLog(2, null, msg));
		}
	}

	public void vCustom(Throwable t, String msg) {
		if (mCustomLogLevel >= CUSTOM_VERBOSE_LEVEL) {
			print(VERBOSE, mCustomTag, buildLog(2, t, msg));
		}
	}

	public void vCustom(String format, Object... args) {
		if (mCustomLogLevel >= CUSTOM_VERBOSE_LEVEL) {
			print(VERBOSE, mCustomTag, buildLog(2, null, formatString(format, args)));
		}
	}

	public void vCustom(Throwable t, String format, Object... args) {
		if (mCustomLogLevel >= CUSTOM_VERBOSE_LEVEL) {
			print(VERBOSE, mCustomTag, buildLog(2, t, formatString(format, args)));
		}
	}

	public void dCustom(String msg) {
		if (mCustomLogLevel >= CUSTOM_DEBUG_LEVEL) {
			print(DEBUG, mCustomTag, buildLog(2, null, msg));
		}
	}

	public void dCustom(Throwable t, String msg) {
		if (mCustomLogLevel >= CUSTOM_DEBUG_LEVEL) {
			print(DEBUG, mCustomTag, buildLog(2, t, msg));
		}
	}

	public void dCustom(String format, Object... args) {
		if (mCustomLogLevel >= CUSTOM_DEBUG_LEVEL) {
			print(DEBUG, mCustomTag, buildLog(2, null, formatString(format, args)));
		}
	}

	public void dCustom(Throwable t, String format, Object... args) {
		if (mCustomLogLevel >= CUSTOM_DEBUG_LEVEL) {
			print(DEBUG, mCustomTag, buildLog(2, t, formatString(format, args)));
		}
	}

	public void iCustom(String msg) {
		if (mCustomLogLevel >= CUSTOM_INFO_LEVEL) {
			print(INFO, mCustomTag, buildLog(2, null, msg));
		}
	}

	public void iCustom(Throwable t, String msg) {
		if (mCustomLogLevel >= CUSTOM_INFO_LEVEL) {
			print(INFO, mCustomTag, buildLog(2, t, msg));
		}
	}

	public void iCustom(String format, Object... args) {
		if (mCustomLogLevel >= CUSTOM_INFO_LEVEL) {
			print(INFO, mCustomTag, buildLog(2, null, formatString(format, args)));
		}
	}

	public void iCustom(Throwable t, String format, Object... args) {
		if (mCustomLogLevel >= CUSTOM_INFO_LEVEL) {
			print(INFO, mCustomTag, buildLog(2, t, formatString(format, args)));
		}
	}

	public void wCustom(String msg) {
		if (mCustomLogLevel >= CUSTOM_WARN_LEVEL) {
			print(WARN, mCustomTag, buildLog(2, null, msg));
		}
	}

	public void wCustom(Throwable t, String msg) {
		if (mCustomLogLevel >= CUSTOM_WARN_LEVEL) {
			print(WARN, mCustomTag, buildLog(2, t, msg));
		}
	}

	public void wCustom(String format, Object... args) {
		if (mCustomLogLevel >= CUSTOM_WARN_LEVEL) {
			print(WARN, mCustomTag, buildLog(2, null, formatString(format, args)));
		}
	}

	public void wCustom(Throwable t, String format, Object... args) {
		if (mCustomLogLevel >= CUSTOM_WARN_LEVEL) {
			print(WARN, mCustomTag, buildLog(2, t, formatString(format, args)));
		}
	}

	public void eCustom(String msg) {
		if (mCustomLogLevel >= CUSTOM_ERROR_LEVEL) {
			print(ERROR, mCustomTag, buildLog(2, null, msg));
		}
	}

	public void eCustom(Throwable t, String msg) {
		if (mCustomLogLevel >= CUSTOM_ERROR_LEVEL) {
			print(ERROR, mCustomTag, buildLog(2, t, msg));
		}
	}

	public void eCustom(String format, Object... args) {
		if (mCustomLogLevel >= CUSTOM_ERROR_LEVEL) {
			print(ERROR, mCustomTag, buildLog(2, null, formatString(format, args)));
		}
	}

	public void eCustom(Throwable t, String format, Object... args) {
		if (mCustomLogLevel >= CUSTOM_ERROR_LEVEL) {
			print(ERROR, mCustomTag, buildLog(2, t, formatString(format, args)));
		}
	}
	
	
	/*======================================================================================*/
	
	/**
	 * 设置日志等级
	 * 目前有5个等级
	 * 1、Trace等级，表明目前SDK的流程走到哪个阶段
	 * 2、Info等级，用来描述一些提示完成的信息性打印
	 * 3、Warn等级，用来描述一些重要异常，但不属于错误的信息打印
	 * 4、Error等级，用来描述一些异常信息，这类异常是可以想到的，但属于SDK内部可以消化的一些异常
	 * 5、Fatal等级，用来描述一些无法想到的错误异常
	 * 这5种日志等级可以通过位运算在这里选择打印哪些等级的日志
	 * 
	 * @param logLevel
	 */
	public static final void setLogLevel(int logLevel){
		sLogLevel = logLevel;
	}
	
	public static final void setGitId(String gitId) {
		sGitId = gitId;
	}
	
	/**
	 * 是否输出日志到Logcat
	 */
	public static final void setOutputToLogcat(boolean outputToLogcat) {
		sOutputToLogcat = outputToLogcat;
	}

	
	/**
	 * 等级为Trace的打印
	 * 
	 * @param msg The message
	 */
	public static final void v(String msg) {
		if ((sLogLevel & TRACE_LEVEL) != 0) {
			print(VERBOSE, TAG, buildLog(2, null, msg));
		}
	}

	/**
	 * 等级为Trace的打印
	 * 
	 * @param t 需要打印的Throwable
	 * @param msg The message
	 */
	public static final void v(Throwable t, String msg) {
		if ((sLogLevel & TRACE_LEVEL) != 0) {
			print(VERBOSE, TAG, buildLog(2, t, msg));
		}
	}

	/**
	 * 等级为Trace的打印
	 * 
	 * @param format The format string (see {@link String#format String.format})
	 * @param args The list of arguments passed to {@code String.format}
	 */
	public static final void v(String format, Object... args) {
		if ((sLogLevel & TRACE_LEVEL) != 0) {
			print(VERBOSE, TAG, buildLog(2, null, formatString(format, args)));
		}
	}

	/**
	 * 等级为Trace的打印
	 * 
	 * @param t 需要打印的Throwable
	 * @param format The format string (see {@link String#format String.format})
	 * @param args The list of arguments passed to {@code String.format}
	 */
	public static final void v(Throwable t, String format, Object... args) {
		if ((sLogLevel & TRACE_LEVEL) != 0) {
			print(VERBOSE, TAG, buildLog(2, t, formatString(format, args)));
		}
	}


	/**
	 * 等级为Trace的打印
	 * 
	 * @param msg The message
	 */
	public static final void d(String msg) {
		if ((sLogLevel & TRACE_LEVEL) != 0) {
			print(DEBUG, TAG, buildLog(2, null, msg));
		}
	}

	/**
	 * 等级为Trace的打印
	 * 
	 * @param t 需要打印的Throwable
	 * @param msg The message
	 */
	public static final void d(Throwable t, String msg) {
		if ((sLogLevel & TRACE_LEVEL) != 0) {
			print(DEBUG, TAG, buildLog(2, t, msg));
		}
	}

	/**
	 * 等级为Trace的打印
	 * 
	 * @param format The format string (see {@link String#format String.format})
	 * @param args The list of arguments passed to {@code String.format}
	 */
	public static final void d(String format, Object... args) {
		if ((sLogLevel & TRACE_LEVEL) != 0) {
			print(DEBUG, TAG, buildLog(2, null, formatString(format, args)));
		}
	}

	/**
	 * 等级为Trace的打印
	 * 
	 * @param t 需要打印的Throwable
	 * @param format The format string (see {@link String#format String.format})
	 * @param args The list of arguments passed to {@code String.format}
	 */
	public static final void d(Throwable t, String format, Object... args) {
		if ((sLogLevel & TRACE_LEVEL) != 0) {
			print(DEBUG, TAG, buildLog(2, t, formatString(format, args)));
		}
	}

	/** 等级为Info */

	/**
	 * 等级为Info的打印
	 * 
	 * @param msg The message
	 */
	public static final void i(String msg) {
		if ((sLogLevel & INFO_LEVEL) != 0) {
			print(INFO, TAG, buildLog(2, null, msg));
		}
	}

	/**
	 * 等级为Info的打印
	 * 
	 * @param t 需要打印的Throwable
	 * @param msg The message
	 */
	public static final void i(Throwable t, String msg) {
		if ((sLogLevel & INFO_LEVEL) != 0) {
			print(INFO, TAG, buildLog(2, t, msg));
		}
	}

	/**
	 * 等级为Info的打印
	 * 
	 * @param format The format string (see {@link String#format String.format})
	 * @param args The list of arguments passed to {@code String.format}
	 */
	public static final void i(String format, Object... args) {
		if ((sLogLevel & INFO_LEVEL) != 0) {
			print(INFO, TAG, buildLog(2, null, formatString(format, args)));
		}
	}

	/**
	 * 等级为Info的打印
	 * 
	 * @param t 需要打印的Throwable
	 * @param format The format string (see {@link String#format String.format})
	 * @param args The list of arguments passed to {@code String.format}
	 */
	public static final void i(Throwable t, String format, Object... args) {
		if ((sLogLevel & INFO_LEVEL) != 0) {
			print(INFO, TAG, buildLog(2, t, formatString(format, args)));
		}
	}

	/** 等级为Warn */

	/**
	 * 等级为Warn的打印
	 * 
	 * @param msg The message
	 */
	public static final void w(String msg) {
		if ((sLogLevel & WARN_LEVEL) != 0) {
			print(WARN, TAG, buildLog(2, null, msg));
		}
	}

	/**
	 * 等级为Warn的打印
	 * 
	 * @param t 需要打印的Throwable
	 * @param msg The message
	 */
	public static final void w(Throwable t, String msg) {
		if ((sLogLevel & WARN_LEVEL) != 0) {
			print(WARN, TAG, buildLog(2, t, msg));
		}
	}

	/**
	 * 等级为Warn的打印
	 * 
	 * @param format The format string (see {@link String#format String.format})
	 * @param args The list of arguments passed to {@code String.format}
	 */
	public static final void w(String format, Object... args) {
		if ((sLogLevel & WARN_LEVEL) != 0) {
			print(WARN, TAG, buildLog(2, null, formatString(format, args)));
		}
	}


	/**
	 * 等级为Warn的打印
	 * 
	 * @param t 需要打印的Throwable
	 * @param format The format string (see {@link String#format String.format})
	 * @param args The list of arguments passed to {@code String.format}
	 */
	public static final void w(Throwable t, String format, Object... args) {
		if ((sLogLevel & WARN_LEVEL) != 0) {
			print(WARN, TAG, buildLog(2, t, formatString(format, args)));
		}
	}

	/** 等级为Error */

	/**
	 * 等级为Error的打印
	 * 
	 * @param msg The message
	 */
	public static final void e(String msg) {
		if ((sLogLevel & ERROR_LEVEL) != 0) {
			print(ERROR, TAG, buildLog(2, null, msg));
		}
	}


	/**
	 * 等级为Error的打印
	 * 
	 * @param t 需要打印的Throwable
	 * @param msg The message
	 */
	public static final void e(Throwable t, String msg) {
		if ((sLogLevel & ERROR_LEVEL) != 0) {
			print(ERROR, TAG, buildLog(2, t, msg));
		}
	}

	/**
	 * 等级为Error的打印
	 * 
	 * @param format The format string (see {@link String#format String.format})
	 * @param args The list of arguments passed to {@code String.format}
	 */
	public static final void e(String format, Object... args) {
		if ((sLogLevel & ERROR_LEVEL) != 0) {
			print(ERROR, TAG, buildLog(2, null, formatString(format, args)));
		}
	}


	/**
	 * 等级为Error的打印
	 * 
	 * @param t 需要打印的Throwable
	 * @param format The format string (see {@link String#format String.format})
	 * @param args The list of arguments passed to {@code String.format}
	 */
	public static final void e(Throwable t, String format, Object... args) {
		if ((sLogLevel & ERROR_LEVEL) != 0) {
			print(ERROR, TAG, buildLog(2, t, formatString(format, args)));
		}
	}

	/**
	 * 格式化日志，失败时把参数依次拼接到格式串后面
	 * 
	 * @param format
	 * @param args
	 * @return
	 */
	private static String formatString(String format, Object... args) {
		// Bare "%d" and "%f" become "%s", so any argument type prints; "%.2f" does not match and
		// is left alone. On any failure, including a null format, the arguments are appended
		// instead, e.g. "a=%q" with 5 gives "a=%q, 5".
		try {
			/** doesn't support float and decimal */
			return String.format(format.replaceAll("%d", "%s").replaceAll("%f", "%s"), args);
		} catch (Exception e) {
			if (args != null) {
				for (Object arg : args) {
					format += ", " + arg;
				}
			}
			return format;
		}
	}

	/**
	 * Builds "[gitId] Class::method(line)::msg", e.g. "Player::start(42)::ready". The gitId prefix
	 * is added only when set, and the "::msg" part only when msg is non-empty. A Throwable's trace
	 * is appended after a newline, or used alone when msg is empty.
	 */
	private static final String buildLog(int stackOffset, Throwable t, String msg) {
		if (t != null) {
			if (StringUtils.isEmpty(msg)) {
				msg = getStackTraceString(t);
			} else {
				msg += '\n' + getStackTraceString(t);
			}
		}

		/** Caller Name */
		String callingClass = "unknown"; // Name of the caller 
		String callingMethod = "unknown"; // Name of the caller 
		int callingLineNumber = 0; // Line Number of the caller 
		/** 定位调用代码处堆栈 */
		StackTraceElement[] stackTraceElements = (new Throwable()).fillInStackTrace().getStackTrace();
		if (stackOffset < 2 || stackOffset >= stackTraceElements.length) {
			stackOffset = 2;
		}
		for (int i = stackOffset; i < stackTraceElements.length; ++i) {

			Class<?> clazz = stackTraceElements[i].getClass();
			if (clazz.equals(Logger.class)) {
				continue;
			}

			callingClass = stackTraceElements[i].getClassName();
			// Keeps only the simple class name, e.g. "com.a.Player" becomes "Player".
			callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
			callingMethod = stackTraceElements[i].getMethodName();
			callingLineNumber = stackTraceElements[i].getLineNumber();

			break;
		}

		StringBuffer stringBuffer = new StringBuffer();
		if (!StringUtils.isEmpty(sGitId)) {
			stringBuffer.append("[").append(sGitId).append("] ");
		}
		stringBuffer.append(callingClass).append("::").append(callingMethod).append("(").append(callingLineNumber).append(")");
		if (!StringUtils.isEmpty(msg)) {
			stringBuffer.append("::").append(msg);
		}

		return stringBuffer.toString();
	}

	/**
	 * Helper function for building a string with the stack trace
	 * of the given Throwable.
	 *
	 * @param t the Throwable to dump
	 */
	public static String getStackTraceString(Throwable t) {
		// printStackTrace also writes the chain of "Caused by" sections.
		if (t == null) {
			return "";
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, false);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Logcat and the file are independent. The file is written only after LogWriter.init.
	 */
	private static final void print(int priority, String tag, String msg) {
		if (sOutputToLogcat) {
			Log.println(priority, tag, msg);
		}
		
		if (LogWriter.isWriteLocal()) {
			LogWriter.getInstance().submitData(priority, tag, msg);
		}
	}
	
	public static class LogWriter extends Thread {
		
		/** 默认log大小 2M */
		public static final int FILE_SIZE_DEFAULT = 2 * 1024 * 1024;
		
		private static final int MSG_WRITE_LOG  = 1;
		private static final int MSG_STOP_WRITE = 2;
		
		private static LogWriter sSingleton;
		private static volatile boolean sWriteLocal;
		
		public static final String MAIN_LOG_NAME = "cmf.log";
		public static final String BG_LOG_NAME = "cmfbg.log";
		public static final String CDE_LOG_NAME = "cde.log";
		
		private final int mFileSize;
		private final File mLogFile;
		private final LogHandler mHandler;
		private final StringBuilder mStringBuilder;
		private final SimpleDateFormat mSimpleDateFormat;

		private volatile boolean mQuitFlag;
		
		private Writer mWriter;
		private Looper mLooper;

		/**
		 * Runs on the thread that calls init. It starts this thread and then blocks in getLooper
		 * until run() has published its Looper, so mHandler is never built on a null looper when
		 * the thread started.
		 */
		private LogWriter(String pathname, int fileSize) {
			mFileSize = (fileSize > 0) ? fileSize : FILE_SIZE_DEFAULT;
			mLogFile = new File(pathname);
			mStringBuilder = new StringBuilder();
			mSimpleDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
			try {
				mWriter = new FileWriter(mLogFile, true);
				
			} catch (Exception e) {
				Logger.e(e.toString());
			}
			start();
			mHandler = new LogHandler(getLooper());
		}
		
		@Override
		public void run() {
			// prepare must come before myLooper, or myLooper returns null and getLooper would hand
			// that null to the handler.
			Looper.prepare();
			synchronized (this) {
				mLooper = Looper.myLooper();
				// Wakes the thread blocked in getLooper.
				notifyAll();
			}

			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			Looper.loop();
		}
		
		public static boolean isWriteLocal() {
			return sWriteLocal;
		}
		
		/**
		 * Only the first call's path and size are used; later calls return without effect. A
		 * fileSize of zero or less falls back to 2 MB.
		 */
		public static void init(String pathname, int fileSize) {
			if (null == sSingleton) {
				synchronized (LogWriter.class) {
					if (null == sSingleton) {
						sSingleton = new LogWriter(pathname, fileSize);
						// Set after sSingleton, so print() cannot reach getInstance or submitData
						// before the writer and its mHandler exist.
						sWriteLocal = true;
					}
				}
			}
		}
		
		/**
		 * Throws until init has been called; print only reaches it after init has set sWriteLocal.
		 */
		public static LogWriter getInstance() {
			if (null == sSingleton) {
				throw new IllegalStateException("Not initialized");
			}
			return sSingleton;
		}
		
		/**
		 * mQuitFlag keeps a second call from queueing another stop message.
		 */
		public void close() {
			if (mQuitFlag) {
				return;
			}
			mQuitFlag = true;
			mHandler.sendEmptyMessage(MSG_STOP_WRITE);
		}
		
		/**
		 * Synchronized because every caller shares one StringBuilder and one SimpleDateFormat. A
		 * null tag sends msg as is, with no timestamp, ids or line end. Otherwise the line reads
		 * "MM-dd HH:mm:ss.SSS pid tid L tag: msg" plus CRLF, with no letter for an unlisted
		 * priority.
		 */
		public synchronized void submitData(int priority, String tag, String msg) {
			if (null == tag) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_WRITE_LOG, msg));
			} else {
				mStringBuilder.delete(0, mStringBuilder.length());
				mStringBuilder.append(mSimpleDateFormat.format(new Date())).append(" ");
				mStringBuilder.append(Process.myPid()).append(" ").append(Process.myTid()).append(" ");
				
				switch(priority) {
				case Log.VERBOSE:
					mStringBuilder.append("V ");
					break;
				case Log.DEBUG:
					mStringBuilder.append("D ");
					break;
				case Log.INFO:
					mStringBuilder.append("I ");
					break;
				case Log.WARN:
					mStringBuilder.append("W ");
					break;
				case Log.ERROR:
					mStringBuilder.append("E ");
					break;
				default:
					break;
				}
				
				mStringBuilder.append(tag).append(": ").append(msg).append("\r\n");
				
				// The string is copied out here; the builder is reused by the next call.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_WRITE_LOG, mStringBuilder.toString()));
			}
		}
		
		private Looper getLooper() {
			if (!isAlive()) {
				return null;
			}

			synchronized (this) {
				// Returns as soon as run() sets mLooper or the thread dies. An interrupt is
				// swallowed and the wait repeats.
				while (isAlive() && mLooper == null) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			return mLooper;
		}
		
		private final class LogHandler extends Handler {
			public LogHandler(Looper looper) {
				super(looper);
			}
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_WRITE_LOG:
					writeLog((String) msg.obj);
					break;
				case MSG_STOP_WRITE:
					stopWrite();
					break;
				}
			}
		}
		
		private void writeLog(String msg) {
			try {
				// The size is checked before each write, so the file can go over mFileSize by up
				// to one message. The backup name is built from the log name: "cmf.log" becomes
				// "cmf-backup.log", and a name without exactly one dot, such as "a.b.c", becomes
				// "a.b.c.backup".
				if (mLogFile.length() >= mFileSize) {
					IOUtils.closeSilently(mWriter);
					String[] temp = mLogFile.getName().split("\\.");
					String backup = mLogFile.getParentFile().getAbsolutePath() + File.separator;
					if (temp != null && temp.length == 2) {
						backup = backup + temp[0] + "-backup." + temp[1];
					} else {
						backup = backup + mLogFile.getName() + ".backup";
					}
					FileHelper.renameFile(mLogFile, new File(backup));
					mWriter = new FileWriter(mLogFile, true);
				}
				mWriter.write(msg);
				// Flushed after every message, so lines already written reach the file even if the
				// process dies.
				mWriter.flush();
			} catch (Exception e) {
				// Straight to logcat: through Logger it would queue another write that fails too.
				Log.e(TAG, e.toString());
			}
		}
		
		/**
		 * Runs on the writer thread after every earlier MSG_WRITE_LOG, because the handler queue
		 * is FIFO. Here getLooper returns mLooper at once.
		 */
		private void stopWrite() {
			if (null != mWriter) {
				IOUtils.closeSilently(mWriter);
			}
			Looper looper = getLooper();
			if (null != looper) {
				looper.quit();
			}
		}
		
	}
}
