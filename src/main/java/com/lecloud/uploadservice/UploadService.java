package com.lecloud.uploadservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lecloud.uploadservice.consts.Consts;
import com.lecloud.uploadservice.exception.NetworkUnavailableException;
import com.lecloud.uploadservice.http.HttpStack;
import com.lecloud.uploadservice.http.impl.HurlStack;
import com.lecloud.uploadservice.utils.UploaderLog;
import com.lecloud.uploadservice.utils.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Static, process-wide upload manager. doInit must succeed before onStartCommand or destroy do
 * anything. Tasks run on a fixed-size thread pool and report status through sendBroadcast.
 */
public final class UploadService {

    private static final String TAG = UploadService.class.getSimpleName();

    /**
     * 上传线程池大小(不能小于1)
     * <p/>
     * 该组件通过初始化上传线程池的方式控制同时上传任务的最大数量.
     * 目前，该值的大小默认为系统可用CPU核心数.
     * 更多请参考 {@link Runtime#availableProcessors()} .
     */
    public static int UPLOAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    /**
     * The maximum number of upload threads.
     */
    public static int MAX_POOL_SIZE = 10;

    /**
     * Time interval in seconds for how long unused upload threads are kept in memory.
     */
    public static int KEEP_ALIVE_TIME_IN_SECONDS = 1;

    /**
     * 定义UploadService所使用的命名空间
     */
    public static String NAMESPACE = "com.lecloud";

    /**
     * Underlying method used to make actual HTTP requests
     */
    public static HttpStack HTTP_STACK = new HurlStack();


    /**
     * 用于写入以及读取的缓存大小
     */
    public static int BUFFER_SIZE = 4 * 1024; // 4 KB

    /**
     * The initial retry wait time in milliseconds
     */
    public static int INITIAL_RETRY_WAIT_TIME = 1000;

    /**
     * The backoff multiplier for calculating the wait time before resending a failed request,
     * up until the {@link #MAX_RETRY_WAIT_TIME} is reached.
     */
    public static int BACKOFF_MULTIPLIER = 10;


    /**
     * The maximum retry wait time in ms.
     */
    public static int MAX_RETRY_WAIT_TIME = 10 * 60 * 1000;


    /**
     * Base ID for upload notifications.
     */
    protected static final int UPLOAD_NOTIFICATION_BASE_ID = 1234;


    /**
     * The name of the action used to start this service.
     */
    private static final String ACTION_UPLOAD_SUFFIX = ".uploadservice.action.upload";

    /**
     * 用于启动服务的预期操作的名称
     */
    protected static String getActionUpload() {
        // NAMESPACE is read on every call, so changing it makes intents built earlier fail the
        // action check in onStartCommand.
        return NAMESPACE + ACTION_UPLOAD_SUFFIX;
    }

    /**
     * 用于启动服务的参数的名称
     * <p>
     * 在这个字段中将被传入{@link UploadTaskParameters}。
     * </p>
     */
    protected static final String PARAM_TASK_PARAMETERS = "taskParameters";

    /**
     * 用于启动服务的参数的名称
     * <p>
     * 在这个字段中将被传入一个用于处理上传的UploadTask子类的类名
     */
    protected static final String PARAM_TASK_CLASS = "taskClass";

    /**
     * 状态广播的action后缀
     *
     * @see #getActionBroadcast()
     */
    private static final String BROADCAST_ACTION_SUFFIX = ".uploadservice.broadcast.status";

    /**
     * 状态广播的action name
     */
    protected static String getActionBroadcast() {
        return NAMESPACE + BROADCAST_ACTION_SUFFIX;
    }

    /**
     * 用于广播状态数据的参数名称
     *
     * @see #getActionBroadcast()
     */
    protected static final String PARAM_BROADCAST_DATA = "broadcastData";

    /**
     * 当前正在执行的组件回调的引用
     *
     * @see #setUploadStatusListener(UploadStatusListener)
     */
    private static UploadStatusListener uploadListener;

    /**
     * 上传任务容器
     */
    private static final Map<String, UploadTask> uploadTasksMap = new ConcurrentHashMap<String, UploadTask>();

    /**
     * 上传回调容器
     */
    private static final Map<String, UploadStatusListener> uploadListeners = new ConcurrentHashMap<String, UploadStatusListener>();

    /**
     * 上传任务队列
     */
    private static final BlockingQueue<Runnable> uploadTasksQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * 上传任务线程池
     */
    private static ThreadPoolExecutor uploadThreadPool;

    /**
     * The number of milliseconds between every progress notification.
     */
    protected static final long PROGRESS_REPORT_INTERVAL = 166;


    private static volatile UploadService instance;
    private static volatile boolean init;

    /**
     * the Context
     */
    private static Context context;

    /**
     * 压缩文件存放路径
     */
    private static String zipDir;

    private static Handler handler;


    /**
     * Returns false and changes nothing if already initialized or if the context is null. An empty
     * cacheDir falls back to "upload_cache" under the app's files directory. Only the application
     * context is kept.
     */
    public static synchronized boolean doInit(Context context, String cacheDir) {
        if (init) {
            UploaderLog.e("Upload service already init");
            return false;
        }

        if (context == null) {
            UploaderLog.e("Upload service init failed: context is null");
            return false;
        }

        if (Utils.isEmpty(cacheDir)) {
            File dir = new File(context.getFilesDir(), File.separator + "upload_cache" + File.separator);//缓存目录
            cacheDir = dir.getAbsolutePath();
            UploaderLog.i("Empty zip dir, use default path: " + cacheDir);
        }

        create();

        UploaderLog.i("Upload service init success");

        UploadService.context = context.getApplicationContext();
        UploadService.zipDir = cacheDir;

        // Set last, so onStartCommand, which checks init, runs only after the pool, context and
        // zip directory are in place.
        init = true;

        return true;
    }

    /**
     * Base initialization of the service.
     * <p>
     * Only needs to be called once per application lifetime.
     * </p>
     */
    private static void create() {

        // A size of zero or less would make ThreadPoolExecutor throw IllegalArgumentException, so
        // it is reset to the CPU count.
        if (UPLOAD_POOL_SIZE <= 0) {
            UPLOAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();
        }


        // Create a new upload thread pool.
        uploadThreadPool = new ThreadPoolExecutor(UPLOAD_POOL_SIZE, UPLOAD_POOL_SIZE, KEEP_ALIVE_TIME_IN_SECONDS, TimeUnit.SECONDS, uploadTasksQueue);
    }

    /**
     * Base destruction of the service.
     * <p>
     * Cancels all uploads and shuts down the upload thread pool.
     * </p>
     * <p>Only needs to be called once per application lifetime.</p>
     */
    public static void destroy() {
        if (!init) {
            UploaderLog.e("Upload service not init");
            return;
        }

        //Cancel all pending uploads.
        stopAllUploads();

        // shutdown refuses new tasks but still runs those already queued, which is why they are
        // cancelled first.
        uploadThreadPool.shutdown();

        uploadTasksMap.clear();
        uploadListeners.clear();

        // doInit may run again and create a new pool.
        init = false;

        UploaderLog.i("UploadService destroyed");
    }

    /**
     * Returns cache directory.
     */
    public static String getZipDir() {
        return zipDir;
    }

    /**
     * Sets the status listener that receive updates about all the ongoing upload tasks.
     * <p>
     * A good place to register your listener is inside the {@link android.app.Application} onCreate() method.
     * </p>
     */
    public static void setUploadStatusListener(UploadStatusListener listener) {
        uploadListener = listener;
    }


    /**
     * 停止当前正在上传(通过它的上传ID)的流程
     *
     * @param uploadId 要被停止上传的对象的上传ID，你可以通过{@link MultipartUploadRequest#startUpload()}
     *                 或者{@link UploadInfo#getUploadId()} 来获取
     */
    public synchronized static void stopUpload(String uploadId) {
        // Unknown or finished IDs are ignored.
        final UploadTask task = uploadTasksMap.get(uploadId);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Stops all the ongoing uploads.
     */
    public synchronized static void stopAllUploads() {
        if (uploadTasksMap.isEmpty()) {
            return;
        }

        // This only cancels tasks. Entries leave the map through taskCompleted.
        Iterator<String> iterator = uploadTasksMap.keySet().iterator();
        while (iterator.hasNext()) {
            final UploadTask task = uploadTasksMap.get(iterator.next());
            task.cancel();
        }
    }

    //-------Message Sender-------

    /**
     * @return Application Context
     */
    protected static Context getContext() {
        return context;
    }

    /**
     * Announces the upload status change to the global status listener and to the upload's own
     * listener, with the same callbacks and codes.
     */
    protected static void sendBroadcast(Intent intent) {
        if (intent == null || !getActionBroadcast().equals(intent.getAction())) {
            return;
        }
        sendBroadcast(intent, uploadListener);
        BroadcastData data = intent.getParcelableExtra(PARAM_BROADCAST_DATA);
        sendBroadcast(intent, getUploadStatusListener(data.getUploadInfo().getUploadId()));
    }

    private static void sendBroadcast(Intent intent, UploadStatusListener uploadListener) {
        // A missing listener is skipped.
        if (uploadListener == null) {
            return;
        }

        if (intent == null) {
            return;
        }

        CdeServerResponse cdeServerResponse;
        BroadcastData data;

        String action = intent.getAction();

        // Only the namespaced status action is handled:
        // "com.lecloud.uploadservice.broadcast.status" with the default NAMESPACE.
        if (!getActionBroadcast().equals(action)) {
            return;
        }

        data = intent.getParcelableExtra(PARAM_BROADCAST_DATA);

        switch (data.getStatus()) {
            case IN_PROGRESS:
                uploadListener.onProgress(data.getUploadInfo().getUploadId(), data.getUploadInfo().getProgressPercent());
                break;

            // HTTP completion counts as success only when the body's status is "ok". Otherwise the
            // listener receives error code 6.
            case COMPLETED:
                cdeServerResponse = (CdeServerResponse) data.getServerResponse();
                if (cdeServerResponse.isSuccess()) {
                    uploadListener.onCompleted(data.getUploadInfo().getUploadId());
                } else {
                    uploadListener.onError(data.getUploadInfo().getUploadId(), Consts.ErrorCode.SERVER_ERROR, Consts.ErrorMessage.SERVER_ERROR);
                }
                break;

            case CANCELLED:
                uploadListener.onCancelled(data.getUploadInfo().getUploadId());
                break;

            // NetworkUnavailableException maps to code 17. Any other exception maps to code 18,
            // with its message appended.
            case ERROR:
                Exception exception = data.getException();
                if (exception instanceof NetworkUnavailableException) {
                    uploadListener.onError(data.getUploadInfo().getUploadId(), Consts.ErrorCode.NETWORK_UNAVAILABLE, Consts.ErrorMessage.NETWORK_UNAVAILABLE);
                } else {
                    uploadListener.onError(data.getUploadInfo().getUploadId(), Consts.ErrorCode.UPLOAD_ERROR, Consts.ErrorMessage.UPLOAD_ERROR + ": " + exception.getMessage());
                }
                break;

            default:
                break;
        }
    }

    /**
     * 处理启动命令
     * <p/>
     * 如果“操作”标签已被设置并且和启动服务所需的操作一致，那么“upload task”就会被创建并被放入线程池中执行。
     * 否则，这个命令将不会被处理。
     * </p>
     * <p>
     * 如果线程池中的线程都在忙碌，将会把“upload task”放到队列中，稍后再进行运行
     * </p>
     *
     * @param intent does contain an optional action
     */
    protected static void onStartCommand(Intent intent) {
        // Before doInit there is no thread pool, so start requests are dropped.
        if (!init) {
            UploaderLog.e("Upload service not init");
            return;
        }

        if (intent == null) {
            return;
        }

        // Check the action as it is an important structure of an Intent.
        if (!getActionUpload().equals(intent.getAction())) {
            return;
        }

        UploaderLog.i(String.format(Locale.getDefault(),
                "Starting service with namespace: %s, upload pool size: %d, %ds idle thread keep alive time.",
                NAMESPACE, UPLOAD_POOL_SIZE, KEEP_ALIVE_TIME_IN_SECONDS));

        UploadTask task = getTask(intent);
        if (task == null) {
            return;
        }

        task.setLastProgressNotificationTime(0);

        // The task is registered before execute, so stopUpload can find it while it still waits in
        // the queue. A second task with the same ID replaces the first in the map.
        uploadTasksMap.put(task.params.getId(), task);

        uploadThreadPool.execute(task);
    }

    /**
     * @param intent does contain an optional action
     */
    static UploadTask getTask(Intent intent) {
        // The class must extend UploadTask and have a no-argument constructor. Otherwise null is
        // returned, and instantiation errors are only logged.
        String taskClassName = intent.getStringExtra(PARAM_TASK_CLASS);
        if (taskClassName == null) {
            return null;
        }

        UploadTask task = null;
        try {
            Class<?> uploadTaskClass = Class.forName(taskClassName);

            if (UploadTask.class.isAssignableFrom(uploadTaskClass)) {
                task = UploadTask.class.cast(uploadTaskClass.newInstance());
                task.init(intent);
            } else {
                UploaderLog.e(taskClassName + " does not extend UploadTask!");
            }

            UploaderLog.i("Successfully created new task with class: " + taskClassName);
        } catch (Exception exc) {
            UploaderLog.e("Error while instantiating new task", exc);
        }

        return task;
    }

    /**
     * 结束当前正在被服务处理的“upload task”，并移除它的任务和回调.
     *
     * @param task the upload task id
     */
    protected static synchronized void taskCompleted(String task) {
        uploadTasksMap.remove(task);
        uploadListeners.remove(task);
        if (uploadTasksMap.isEmpty()) {
            UploaderLog.i("All tasks finished. UploadService is about to shutdown...");
        }
    }

    //-------内部上传状态监听器保存-------

    protected static void setUploadStatusListener(String uploadId, UploadStatusListener uploadStatusListener) {
        // A null listener leaves any earlier listener for that ID in place.
        if (uploadStatusListener == null) {
            return;
        }
        uploadListeners.put(uploadId, uploadStatusListener);
    }

    protected static UploadStatusListener getUploadStatusListener(String uploadId) {
        return uploadListeners.get(uploadId);
    }
}
