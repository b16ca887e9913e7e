/*
 * Works out, once per process, the hosts the cmf code talks to for plugin pull, upgrade, G3,
 * policy, log and statistics requests, using a key/value map, and builds request URLs on them.
 * init runs the private constructor a single time. The constructor picks a domain family from
 * root_domain and the DNS flags, applies per-service test overrides, fills every remaining null
 * with the *_LETV defaults, and then builds the pull fallback list. All getters read those fields
 * through getInstance, which works only after init has run. replacePullDomain walks the pull list
 * to swap hosts between retry attempts.
 */
package com.braroto.cmf.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper of domains.
 */
public class DomainHelper {

    /**
     * Holds the only instance; it stays null until init runs, and getInstance throws while it is
     * null.
     */
    private static DomainHelper sSingleton;

    public static final String KEY_USE_STRENGTHEN_VERSION = "use_strengthen_version";
    public static final String KEY_TEST_UPGRADE = "test_upgrade";
    public static final String KEY_TEST_UPGRADE_ADDRESS = "test_upgrade_address";
    public static final String KEY_TEST_CMF_POLICY = "test_cmf_policy";
    public static final String KEY_TEST_CMF_POLICY_ADDRESS = "test_cmf_policy_address";

    /**
     * Either DNS key can select the CIBN family; use_guoguang_dns is read first, and use_cibn_dns
     * only when the first is missing or empty.
     */
    private static final String KEY_USE_GUOGUANG_DNS = "use_guoguang_dns";
    private static final String KEY_USE_CIBN_DNS = "use_cibn_dns";
    private static final String KEY_ROOT_DOMAIN = "root_domain";

    private static final String KEY_TEST_LOG_REPORT = "test_log_report";
    private static final String KEY_TEST_LOG_REPORT_ADDRESS = "test_log_report_address";
    private static final String KEY_TEST_STATISTICS_REPORT = "test_statistics_report";
    private static final String KEY_TEST_STATISTICS_REPORT_ADDRESS = "test_statistics_report_address";

    /**
     * The single "on" value for every flag key; any other value, including null, leaves the flag
     * off.
     */
    private static final String VALUE_1 = "1";

    private static final String VALUE_USA = "usa";
    private static final String VALUE_WASU = "wasu";
    private static final String VALUE_CIBN = "cibn";
    private static final String VALUE_CIBN2 = "cibn2";
    private static final String VALUE_VMOTERS = "vmoters";

    /**
     * Hosts are grouped by service, with one host per root-domain family. The *_LETV host in each
     * group is the default when neither a family nor a test override sets that service. The
     * STANDBY entries are used only as pull fallbacks.
     */
    private static final String PULL_DOMAIN_LETV = "so.cde.videocloud.example";
    private static final String PULL_DOMAIN_CIBNTV = "so.cde.cp21.ott.partner-a.example";
    private static final String PULL_DOMAIN_CIBNTV2 = "so.cde.cloud.cp22.ott.partner-a.example";
    private static final String PULL_DOMAIN_VMOTERS = "so.cde.partner-b.example";
    private static final String PULL_DOMAIN_WASU = "so.cde.epg.partner-c.example";
    private static final String PULL_DOMAIN_STANDBY_BGP = "203.0.113.1";
    private static final String PULL_DOMAIN_STANDBY_CUCC = "203.0.113.2";
    private static final String PULL_DOMAIN_STANDBY_CTCC = "203.0.113.3";

    private static final String UPGRADE_DOMAIN_LETV = "api.platform.videocloud.example";
    private static final String UPGRADE_DOMAIN_CIBNTV = "api.platform.cp21.ott.partner-a.example";
    private static final String UPGRADE_DOMAIN_CIBNTV2 = "api.platform.cloud.cp22.ott.partner-a.example";
    private static final String UPGRADE_DOMAIN_VMOTERS = "api.platform.partner-b.example";
    private static final String UPGRADE_DOMAIN_WASU = "api.platform.epg.partner-c.example";
    /**
     * The *_TEST hosts are used only when the matching test flag is "1" and its address key is
     * empty.
     */
    private static final String UPGRADE_DOMAIN_TEST = "test.push.platform.videocloud.example";

    private static final String G3_CN_DOMAIN_LETV = "g3.videocloud-cn.example";
    private static final String G3_CN_DOMAIN_CIBNTV = "g3cn.cp21.ott.partner-a.example";
    private static final String G3_CN_DOMAIN_CIBNTV2 = "g3.cloud.cp22.ott.partner-a.example";
    private static final String G3_CN_DOMAIN_VMOTERS = "g3cn.partner-b.example";
    private static final String G3_CN_DOMAIN_WASU = "g3cn.epg.partner-c.example";

    private static final String G3_COM_DOMAIN_LETV = "g3.videocloud.example";
    private static final String G3_COM_DOMAIN_CIBNTV = "g3com.cp21.ott.partner-a.example";
    private static final String G3_COM_DOMAIN_CIBNTV2 = "g3.cloud.cp22.ott.partner-a.example";
    private static final String G3_COM_DOMAIN_VMOTERS = "g3com.partner-b.example";
    private static final String G3_COM_DOMAIN_WASU = "g3com.epg.partner-c.example";

    private static final String CMF_POLICY_DOMAIN_LETV = "policy.cmf.mainsite.example";
    private static final String CMF_POLICY_DOMAIN_CIBNTV = "policy.cmf.cp21.ott.partner-a.example";
    private static final String CMF_POLICY_DOMAIN_CIBNTV2 = "policy.cmf.cloud.cp22.ott.partner-a.example";
    private static final String CMF_POLICY_DOMAIN_VMOTERS = "policy.cmf.partner-b.example";
    private static final String CMF_POLICY_DOMAIN_WASU = "policy.cmf.epg.partner-c.example";
    private static final String CMF_POLICY_DOMAIN_TEST = "10.176.30.20:8100";

    private static final String LOG_REPORT_DOMAIN_LETV = "log.cde.videocloud.example";
    private static final String LOG_REPORT_DOMAIN_CIBNTV = "log.cde.cp21.ott.partner-a.example";
    private static final String LOG_REPORT_DOMAIN_CIBNTV2 = "log.cde.cloud.cp22.ott.partner-a.example";
    private static final String LOG_REPORT_DOMAIN_VMOTERS = "log.cde.partner-b.example";
    private static final String LOG_REPORT_DOMAIN_WASU = "log.cde.epg.partner-c.example";
    private static final String LOG_REPORT_DOMAIN_TEST = "10.176.30.20:8100";

    private static final String STATISTICS_REPORT_DOMAIN_LETV = "s.webp2p.videocloud.example";
    private static final String STATISTICS_REPORT_DOMAIN_CIBNTV = "s.webp2p.cp21.ott.partner-a.example";
    private static final String STATISTICS_REPORT_DOMAIN_CIBNTV2 = "s.webp2p.cloud.cp22.ott.partner-a.example";
    private static final String STATISTICS_REPORT_DOMAIN_VMOTERS = "s.webp2p.partner-b.example";
    private static final String STATISTICS_REPORT_DOMAIN_WASU = "s.webp2p.epg.partner-c.example";
    private static final String STATISTICS_REPORT_DOMAIN_TEST = "10.181.155.153:9999";

    /**
     * Root family name chosen by the constructor; it is set to "" rather than left null when no
     * family matches.
     */
    private String mRootDomain;

    /**
     * The domain to pull plugin.
     */
    private String mPullDomain;
    /**
     * The domain to upgrade cmf.
     */
    private String mUpgradeDomain;
    /**
     * The domain to get cn url.
     */
    private String mG3CnDomain;
    /**
     * The domain to get com url.
     */
    private String mG3ComDomain;

    /**
     * The domain to get cmf policy.
     */
    private String mCmfPolicyDomain;

    /**
     * The domain to report logs for cde.
     */
    private String mLogReportDomain;

    /**
     * The domain to report statistics, crashes, errors and heartbeats.
     */
    private String mStatisticsReportDomain;

    /**
     * Set only from the map in the constructor and never changed afterwards; mIsUseCibnDomain is
     * true only in the first CIBN branch, not for cibn2.
     */
    private boolean mIsUseSv;
    private boolean mIsTestUpgrade;
    private boolean mIsUseCibnDomain;

    /**
     * Pull hosts in retry order: index 0 is the resolved mPullDomain, followed by the three
     * standby addresses. replacePullDomain indexes this list modulo its size.
     */
    private final List<String> mPullDomainList;

    /**
     * Double-checked creation: only the first call builds the instance, so maps passed to later
     * calls are ignored and cannot change the domains.
     */
    public static void init(HashMap<String, String> keyValues) {
        if (sSingleton == null) {
            synchronized (DomainHelper.class) {
                if (sSingleton == null) {
                    sSingleton = new DomainHelper(keyValues);
                }
            }
        }
    }

    /**
     * Throws IllegalStateException if called before init, so every getter below depends on init
     * having run first.
     */
    public static DomainHelper getInstance() {
        if (null == sSingleton) {
            throw new IllegalStateException("Not initialized");
        }
        return sSingleton;
    }

    public boolean isUseSv() {
        return mIsUseSv;
    }

    public boolean isTestUpgrade() {
        return mIsTestUpgrade;
    }

    public boolean isUseCibnDomain() {
        return mIsUseCibnDomain;
    }

    public String getRootDomain() {
        return mRootDomain;
    }

    /**
     * One statistics domain serves the crash, action, player action, error and heartbeat URLs, so
     * setting test_statistics_report redirects all five together. Each URL ends in "?" so callers
     * can append query parameters directly.
     */
    public String getCmfCrashUrl() {
        return String.format("http://%s/act/cr?", mStatisticsReportDomain);
    }

    public String getCmfPolicyUrl() {
        return String.format("http://%s/getCmfPolicy?", mCmfPolicyDomain);
    }

    public String getCmfActionReportUrl() {
        return String.format("http://%s/act/pf?", mStatisticsReportDomain);
    }

    public String getPlayerActionReportUrl() {
        return String.format("http://%s/act/pl?", mStatisticsReportDomain);
    }

    public String getCmfErrorReportUrl() {
        return String.format("http://%s/err/c?", mStatisticsReportDomain);
    }

    public String getCmfHeartbeatReportUrl() {
        return String.format("http://%s/hb?", mStatisticsReportDomain);
    }

    public String getPluginUpgradeUrl() {
        return String.format("http://%s/upgrade?", mUpgradeDomain);
    }

    public String getPluginPullDomain() {
        return mPullDomain;
    }

    public String getPluginPullUrl(String version, String sn) {
        if(mIsUseSv) {
            return String.format("http://%s/cmf/%s/cmf-%s-%s-%s.plugin.sv", mPullDomain, version, version,
                    CpuUtils.getCpuAbi(), sn);
        } else {
            return String.format("http://%s/cmf/%s/cmf-%s-%s-%s.plugin", mPullDomain, version, version,
                    CpuUtils.getCpuAbi(), sn);
        }
    }

    /**
     * Swaps the host used on the previous attempt for the next one in mPullDomainList, so pullTime
     * counts attempts starting at 1. With four entries, pullTime 1 turns index 0 into index 1, and
     * pullTime 4 turns index 3 back into index 0, wrapping round. An empty url, or a pullTime of
     * zero or less, returns url unchanged. String.replace changes every occurrence, and if url
     * lacks the expected previous host, nothing is replaced.
     */
    public String replacePullDomain(String url, int pullTime) {
        if(!StringUtils.isEmpty(url) && pullTime > 0) {
            return url.replace(mPullDomainList.get((pullTime - 1) % mPullDomainList.size()),
                    mPullDomainList.get(pullTime % mPullDomainList.size()));
        }
        return url;
    }

    /**
     * The log domain serves the task, connection and upload URLs, so the test_log_report override
     * moves all three together.
     */
    public String getLogTaskUrl() {
        return String.format("http://%s/getTaskInfo?", mLogReportDomain);
    }

    public String getLogConnectionUrl() {
        return String.format("http://%s/cde-console-connection", mLogReportDomain);
    }

    public String getLogUploadUrl() {
        return String.format("http://%s/cde-console-upload", mLogReportDomain);
    }

    public String getG3CnRUrl(){
        return String.format("http://%s/r?format=1&from=cmf", mG3CnDomain);
    }

    /**
     * Rewrites the G3_CN_DOMAIN_LETV and G3_COM_DOMAIN_LETV hosts in url to the configured cn and
     * com hosts. It returns url unchanged when url is empty or when mG3CnDomain equals either of
     * those two default values.
     */
    public String replaceG3Domain(String url) {
        if(StringUtils.isEmpty(url)
                || G3_CN_DOMAIN_LETV.equals(mG3CnDomain) || G3_COM_DOMAIN_LETV.equals(mG3CnDomain)) {
            return url;
        }
        return url.replace(G3_CN_DOMAIN_LETV, mG3CnDomain).replace(G3_COM_DOMAIN_LETV, mG3ComDomain);
    }

    /**
     * A null map skips straight to the fallback block below, giving the *_LETV domains, an empty
     * root domain and all flags false.
     */
    private DomainHelper(HashMap<String, String> keyValues) {
        if(keyValues != null) {
            String param = keyValues.get(KEY_USE_GUOGUANG_DNS);

            if(TextUtils.isEmpty(param)){
                param = keyValues.get(KEY_USE_CIBN_DNS);
            }

            // The CIBN family is chosen when either DNS flag is "1", even if root_domain names
            // another family; root_domain "cibn" also selects it. Every root_domain comparison
            // ignores case, and an unmatched value leaves all domains null so they take the
            // defaults.
            if(VALUE_1.equalsIgnoreCase(param) || VALUE_CIBN.equalsIgnoreCase(keyValues.get(KEY_ROOT_DOMAIN))) {
                // For CIBN
                mIsUseCibnDomain = true;
                mRootDomain = VALUE_CIBN;
                mPullDomain = PULL_DOMAIN_CIBNTV;
                mUpgradeDomain = UPGRADE_DOMAIN_CIBNTV;
                mG3CnDomain = G3_CN_DOMAIN_CIBNTV;
                mG3ComDomain = G3_COM_DOMAIN_CIBNTV;
                mCmfPolicyDomain = CMF_POLICY_DOMAIN_CIBNTV;
                mLogReportDomain = LOG_REPORT_DOMAIN_CIBNTV;
                mStatisticsReportDomain = STATISTICS_REPORT_DOMAIN_CIBNTV;
            } else if(VALUE_CIBN2.equalsIgnoreCase(keyValues.get(KEY_ROOT_DOMAIN))) {
                // For CIBN2
                mRootDomain = VALUE_CIBN2;
                mPullDomain = PULL_DOMAIN_CIBNTV2;
                mUpgradeDomain = UPGRADE_DOMAIN_CIBNTV2;
                mG3CnDomain = G3_CN_DOMAIN_CIBNTV2;
                mG3ComDomain = G3_COM_DOMAIN_CIBNTV2;
                mCmfPolicyDomain = CMF_POLICY_DOMAIN_CIBNTV2;
                mLogReportDomain = LOG_REPORT_DOMAIN_CIBNTV2;
                mStatisticsReportDomain = STATISTICS_REPORT_DOMAIN_CIBNTV2;
            }else if(VALUE_WASU.equalsIgnoreCase(keyValues.get(KEY_ROOT_DOMAIN))) {
                // For WASU
                mRootDomain = VALUE_WASU;
                mPullDomain = PULL_DOMAIN_WASU;
                mUpgradeDomain = UPGRADE_DOMAIN_WASU;
                mG3CnDomain = G3_CN_DOMAIN_WASU;
                mG3ComDomain = G3_COM_DOMAIN_WASU;
                mCmfPolicyDomain = CMF_POLICY_DOMAIN_WASU;
                mLogReportDomain = LOG_REPORT_DOMAIN_WASU;
                mStatisticsReportDomain = STATISTICS_REPORT_DOMAIN_WASU;
            } else if(VALUE_VMOTERS.equalsIgnoreCase(keyValues.get(KEY_ROOT_DOMAIN))) {
                // For Vmoters
                mRootDomain = VALUE_VMOTERS;
                mPullDomain = PULL_DOMAIN_VMOTERS;
                mUpgradeDomain = UPGRADE_DOMAIN_VMOTERS;
                mG3CnDomain = G3_CN_DOMAIN_VMOTERS;
                mG3ComDomain = G3_COM_DOMAIN_VMOTERS;
                mCmfPolicyDomain = CMF_POLICY_DOMAIN_VMOTERS;
                mLogReportDomain = LOG_REPORT_DOMAIN_VMOTERS;
                mStatisticsReportDomain = STATISTICS_REPORT_DOMAIN_VMOTERS;
            } else if(VALUE_USA.equalsIgnoreCase(keyValues.get(KEY_ROOT_DOMAIN))) {
                // For USA
                mRootDomain = VALUE_USA;
            }

            // This flag only changes the file suffix chosen in getPluginPullUrl.
            if(VALUE_1.equalsIgnoreCase(keyValues.get(KEY_USE_STRENGTHEN_VERSION))) {
                mIsUseSv = true;
            }
            // Test overrides run after the family choice, so they take precedence over it. An
            // empty address key falls back to the matching *_TEST constant instead of keeping the
            // family host.
            if(VALUE_1.equalsIgnoreCase(keyValues.get(KEY_TEST_UPGRADE))) {
                mIsTestUpgrade = true;
                String testUpgradeDomain = keyValues.get(KEY_TEST_UPGRADE_ADDRESS);
                if(!StringUtils.isEmpty(testUpgradeDomain)) {
                    mUpgradeDomain = testUpgradeDomain;
                } else {
                    mUpgradeDomain = UPGRADE_DOMAIN_TEST;
                }
            }
            if(VALUE_1.equalsIgnoreCase(keyValues.get(KEY_TEST_CMF_POLICY))) {
                String testCmfPolicyDomain = keyValues.get(KEY_TEST_CMF_POLICY_ADDRESS);
                if(!StringUtils.isEmpty(testCmfPolicyDomain)) {
                    mCmfPolicyDomain = testCmfPolicyDomain;
                } else {
                    mCmfPolicyDomain = CMF_POLICY_DOMAIN_TEST;
                }
            }

            if(VALUE_1.equalsIgnoreCase(keyValues.get(KEY_TEST_LOG_REPORT))) {
                String testLogDomain = keyValues.get(KEY_TEST_LOG_REPORT_ADDRESS);
                if(!StringUtils.isEmpty(testLogDomain)) {
                    mLogReportDomain = testLogDomain;
                } else {
                    mLogReportDomain = LOG_REPORT_DOMAIN_TEST;
                }
            }

            if(VALUE_1.equalsIgnoreCase(keyValues.get(KEY_TEST_STATISTICS_REPORT))) {
                String testStatisticsReportDomain = keyValues.get(KEY_TEST_STATISTICS_REPORT_ADDRESS);
                if(!StringUtils.isEmpty(testStatisticsReportDomain)) {
                    mStatisticsReportDomain = testStatisticsReportDomain;
                } else {
                    mStatisticsReportDomain = STATISTICS_REPORT_DOMAIN_TEST;
                }
            }
        }

        // Fills every value the branches above left null, so no getter ever formats a null host
        // into a URL.
        if(null == mRootDomain){
            mRootDomain = "";
        }


        if(null == mPullDomain){
            mPullDomain = PULL_DOMAIN_LETV;
        }

        if(null == mUpgradeDomain){
            mUpgradeDomain = UPGRADE_DOMAIN_LETV;
        }

        if(null == mG3CnDomain){
            mG3CnDomain = G3_CN_DOMAIN_LETV;
        }

        if(null == mG3ComDomain){
            mG3ComDomain = G3_COM_DOMAIN_LETV;
        }

        if(null == mCmfPolicyDomain){
            mCmfPolicyDomain = CMF_POLICY_DOMAIN_LETV;
        }

        if(null == mLogReportDomain){
            mLogReportDomain = LOG_REPORT_DOMAIN_LETV;
        }

        if(null == mStatisticsReportDomain){
            mStatisticsReportDomain = STATISTICS_REPORT_DOMAIN_LETV;
        }

        // Built last so that index 0 holds the final pull host, after the family choice and
        // defaults. The pull domain has no test override, so it comes only from those two steps.
        mPullDomainList = new ArrayList<String>();
        mPullDomainList.add(mPullDomain);
        mPullDomainList.add(PULL_DOMAIN_STANDBY_BGP);
        mPullDomainList.add(PULL_DOMAIN_STANDBY_CUCC);
        mPullDomainList.add(PULL_DOMAIN_STANDBY_CTCC);
    }
}
