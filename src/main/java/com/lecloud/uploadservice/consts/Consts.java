/*
 * Holds the upload service's error constants: ErrorMessage gives Chinese user-facing texts and
 * ErrorCode gives integer codes, with a matching concept under the same constant name.
 */
package com.lecloud.uploadservice.consts;

public class Consts {
	
	public interface ErrorMessage{
		
		String SOURCE_FILE_NOT_FOUND = "上传文件或目录不存在";
		String EMPTY_SOURCE_DIR = "上传目录为空";
		String CREATE_ZIP_DIR_FAILED = "创建压缩文件目录失败";
		String ZIP_FILE_NOT_FOUND = "压缩文件不存在";
		String COMPRESS_ERROR = "压缩文件或目录时出错";
		String SOURCE_FILE_ACCESS_FAILED = "无法访问上传文件或目录";
		
		String NETWORK_UNAVAILABLE = "网络不可用";
		String SERVER_ERROR = "服务器内部错误";
		String UPLOAD_ERROR = "上传出错";
		
		String MALFORMED_URL = "非法的上传地址";
		String NO_FILE_TO_UPLOAD = "请至少指定一个上传文件或目录";
		String TASK_CLASS_NOT_SPECIFIED  = "请指定上传任务类型";
		String UPLOAD_SERVICE_NOT_INIT = "未初始化上传服务";
		
		String UNKNOWN_PROTOCOL = "请使用http://或https://协议进行上传";
		
		String EMPTY_SOURCE_PATH = "上传路径为空";
		String EMPTY_PARAMETER_NAME_FOR_FILE = "文件上传参数为空";
	}
	
	/**
	 * Codes run 0 to 18 with no gaps or repeats. They pair with messages only by name:
	 * EMPTY_ZIP_DIR, NO_AUTH, OTHER_ERROR and UNKNOWN_ERROR have no message, and
	 * SOURCE_FILE_ACCESS_FAILED has no code.
	 */
	public interface ErrorCode{
		int SOURCE_FILE_NOT_FOUND =  0;
		int EMPTY_SOURCE_DIR = 1;
		int CREATE_ZIP_DIR_FAILED = 2;
		int ZIP_FILE_NOT_FOUND = 3;
		int EMPTY_ZIP_DIR = 4;
		int COMPRESS_ERROR = 5;
		
		int SERVER_ERROR = 6;
		int NO_AUTH = 7;
		int OTHER_ERROR = 8;
		
		int UNKNOWN_ERROR  = 9;
		int MALFORMED_URL = 10;
		int NO_FILE_TO_UPLOAD = 11;
		int TASK_CLASS_NOT_SPECIFIED = 12;
		
		int UPLOAD_SERVICE_NOT_INIT  = 13;
		int UNKNOWN_PROTOCOL = 14;
		
		int EMPTY_SOURCE_PATH = 15;
		int EMPTY_PARAMETER_NAME_FOR_FILE = 16;
		int NETWORK_UNAVAILABLE = 17;
		int UPLOAD_ERROR = 18;
		
	}
	
	
}
