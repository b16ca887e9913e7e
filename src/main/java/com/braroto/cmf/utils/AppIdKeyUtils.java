/*
 * Maps an app ID to one of two app keys and picks the half that fits the device's CPU ABI. A
 * static table stores each ID's two keys joined by a pipe. getAppKey chooses an entry from the
 * DomainHelper test-upgrade flags or from the ID, splits it, and asks CpuUtils for the ABI.
 */
package com.braroto.cmf.utils;

import java.util.HashMap;

public class AppIdKeyUtils {

    public static final String APP_ID_DEFAULT = "0";
    
    private static final String APP_ID_TEST = "-1";
    
    private static final String APP_ID_TEST_SV = "-2";
    
    //appId -> "arm平台appKey|其他平台appKey"
    private static HashMap<String, String> sAppIdKeyMap = new HashMap<String, String>();
    static {
        sAppIdKeyMap.put(APP_ID_TEST, 
                "APP_KEY_ARM_TEST|APP_KEY_OTHER_TEST");
        sAppIdKeyMap.put(APP_ID_TEST_SV, 
                "APP_KEY_ARM_TEST_SV|APP_KEY_OTHER_TEST_SV");
        
        sAppIdKeyMap.put(APP_ID_DEFAULT, 
                "APP_KEY_ARM_0|APP_KEY_OTHER_0");
        sAppIdKeyMap.put("600", 
                "APP_KEY_ARM_600|APP_KEY_OTHER_600");
        sAppIdKeyMap.put("751", 
                "APP_KEY_ARM_751|APP_KEY_OTHER_751");
        sAppIdKeyMap.put("861", 
                "APP_KEY_ARM_861|APP_KEY_OTHER_861");
        sAppIdKeyMap.put("863", 
                "APP_KEY_ARM_863|APP_KEY_OTHER_863");
        sAppIdKeyMap.put("891", 
                "APP_KEY_ARM_891|APP_KEY_OTHER_891");
        
        sAppIdKeyMap.put("2020", 
                "APP_KEY_ARM_2020|APP_KEY_OTHER_2020");
        sAppIdKeyMap.put("2022", 
                "APP_KEY_ARM_2022|APP_KEY_OTHER_2022");
        sAppIdKeyMap.put("2021", 
                "APP_KEY_ARM_2021|APP_KEY_OTHER_2021");
        sAppIdKeyMap.put("2040", 
                "APP_KEY_ARM_2040|APP_KEY_OTHER_2040");
        sAppIdKeyMap.put("2041", 
                "APP_KEY_ARM_2041|APP_KEY_OTHER_2041");
    }
    
    
    public static String getAppKey(String appId) {
        
        String appKey = null;
        DomainHelper domainHelper = DomainHelper.getInstance();
        // In test-upgrade mode appId is ignored: isUseSv selects the "-2" entry, otherwise the
        // "-1" entry is used.
        if (domainHelper.isTestUpgrade()) {
            appKey = sAppIdKeyMap.get(
                    domainHelper.isUseSv() ? APP_ID_TEST_SV : APP_ID_TEST);
        } else {
            // An unknown or null appId falls back to the "0" entry, so "999" yields the
            // APP_KEY_ARM_0|APP_KEY_OTHER_0 pair.
            appKey = sAppIdKeyMap.get(
                    sAppIdKeyMap.containsKey(appId) ? appId : APP_ID_DEFAULT);
        }
        
        if (StringUtils.isEmpty(appKey)) {
            return null;
        }
        
        // The pipe is escaped because split takes a regex; a value without exactly one separator
        // yields null.
        String[] appKeys = appKey.split("\\|");
        if ((appKeys == null) || (appKeys.length != 2)) {
            return null;
        }
        
        // Only an ABI of exactly "arm" takes the first key; arm64, x86 and mips take the second,
        // so appId "751" on an arm64 device returns APP_KEY_OTHER_751.
        return CpuUtils.CPU_ABI_ARM32.equals(CpuUtils.getCpuAbi()) ? appKeys[0] : appKeys[1];
    }
}
