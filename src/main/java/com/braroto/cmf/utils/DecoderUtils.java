/*
 * Scans the platform's media codec list once at class load to record which vendor families provide
 * decoders and to keep the list of non-Google decoders. initMediaCodecInfo fills the vendor flags,
 * sMediaDecoderInfoList and a text dump in sStringBuilder. isSupportH264 searches the kept list,
 * getMediaCodecInfo hands out the dump, and CpuUtils reads the vendor flags when naming the CPU
 * model.
 */
package com.braroto.cmf.utils;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class DecoderUtils {

    private static final String TYPE_H264 = "video/avc";
    
    private static final String MEDIACODEC_NAME_MTK = "OMX.MTK";
    private static final String MEDIACODEC_NAME_MSTAR = "OMX.MS";
    private static final String MEDIACODEC_NAME_EXYNOS = "OMX.EXYNOS";
    private static final String MEDIACODEC_NAME_AMLOGIC = "OMX.AMLOGIC";
    private static final String MEDIACODEC_NAME_QUALCOMM = "OMX.QCOM";
    private static final String MEDIACODEC_NAME_GOOGLE = "OMX.GOOGLE";
    
    private static StringBuilder sStringBuilder;
    /**
     * Holds only named decoders whose name does not start with OMX.GOOGLE in any case; encoders
     * are left out.
     */
    private static List<MediaCodecInfo> sMediaDecoderInfoList;
    
    private static boolean sIsMtk;
    private static boolean sIsMstar;
    private static boolean sIsExynos;
    private static boolean sIsAmlogic;
    
    static {
        initMediaCodecInfo();
    }
    
    public static boolean isMtk() {
        
        return sIsMtk;
    }
    
    public static boolean isMstar() {
        
        return sIsMstar;
    }
    
    public static boolean isExynos() {
        
        return sIsExynos;
    }
    
    public static boolean isAmlogic() {
        
        return sIsAmlogic;
    }
    
    /**
     * Declared after the static block with no initializer, so the value set during
     * initMediaCodecInfo is kept.
     */
    private static boolean sIsQualcomm;
    public static boolean isQualcomm() {
        
        return sIsQualcomm;
    }
    
    public static boolean isSupportH264() {
        
        return supportType(TYPE_H264);
    }
    
    private static boolean supportType(String type) {
        
        // Only the kept decoders are searched, so a device whose only H.264 decoder starts with
        // OMX.GOOGLE reports false; the type comparison ignores case.
        for (MediaCodecInfo mediaCodecInfo : sMediaDecoderInfoList) {
            
          String[] types = mediaCodecInfo.getSupportedTypes();
          if (types == null) continue;
          
          for (int i = 0; i < types.length; i++) {
              if (type.equalsIgnoreCase(types[i])) return true;
          }
        }
        
        return false;
    }
    
    public static String getMediaCodecInfo() {
        
        String info = null;
        // The first call returns the dump built at class load and clears it. Later calls rebuild
        // the dump, and return null when there are no codecs or getCodecCount throws.
        if (sStringBuilder != null) {
            info = sStringBuilder.toString();
            sStringBuilder = null;
            return info;
        }
        
        try {
            int count = MediaCodecList.getCodecCount();
            if (count <= 0) return info;
            
            sStringBuilder = new StringBuilder();
            for (int i = 0; i < count; i++) {
                
                MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
                if (mediaCodecInfo == null) continue;
                
                sStringBuilder.append("\r\n                   ").append(mediaCodecInfo.getName()).append(" : ")
                    .append(mediaCodecInfo.isEncoder() ? "Encoder" : "Decoder");
            }
        } catch (Throwable e) {
            Logger.e(e.toString());
        }
        
        info = (sStringBuilder != null) ? sStringBuilder.toString() : null;
        sStringBuilder = null;
        
        return info;
    }
    
    private static void initMediaCodecInfo() {
        
        sStringBuilder = new StringBuilder();
        sMediaDecoderInfoList = new ArrayList<MediaCodecInfo>();

        try {
            int count = MediaCodecList.getCodecCount();
            // With no codecs the list stays empty and every flag stays false, so isSupportH264
            // returns false.
            if (count <= 0) return;
            
            for (int i = 0; i < count; i++) {
                
                MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
                if (mediaCodecInfo == null) continue;
                
                String mediaCodecName = mediaCodecInfo.getName();
                // Every codec, encoders included, goes into the dump before the filters below.
                sStringBuilder.append("\r\n                   ").append(mediaCodecName).append(" : ")
                    .append(mediaCodecInfo.isEncoder() ? "Encoder" : "Decoder");
                
                if (StringUtils.isEmpty(mediaCodecName) || mediaCodecInfo.isEncoder()) continue;
                
                // Names are upper-cased so the prefix checks ignore case; for example
                // "OMX.qcom.video.decoder.avc" sets sIsQualcomm.
                mediaCodecName = mediaCodecName.toUpperCase();
                
                if (mediaCodecName.startsWith(MEDIACODEC_NAME_GOOGLE)) continue;
                
                // Prefixes are tried in order, and at most one flag is set per codec; a decoder
                // matching none of them is still added to the list.
                if (mediaCodecName.startsWith(MEDIACODEC_NAME_MTK)) {
                    sIsMtk = true;
                } else if(mediaCodecName.startsWith(MEDIACODEC_NAME_MSTAR)) {
                    sIsMstar = true;
                } else if(mediaCodecName.startsWith(MEDIACODEC_NAME_EXYNOS)) {
                    sIsExynos = true;
                } else if(mediaCodecName.startsWith(MEDIACODEC_NAME_AMLOGIC)) {
                    sIsAmlogic = true;
                } else if(mediaCodecName.startsWith(MEDIACODEC_NAME_QUALCOMM)) {
                    sIsQualcomm = true;
                }
                
                sMediaDecoderInfoList.add(mediaCodecInfo);
            }
        } catch (Throwable e) {
            // A failure stops the scan, keeping whatever flags and list entries were gathered up
            // to that point.
            Logger.e(e.toString());
        }
    }
}
