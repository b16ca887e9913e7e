package com.braroto.cmf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The MediaSource class used to construct the data source of mediaPlayer and mediaPusher.
 */
public class MediaSource implements Parcelable {
	
	public static final String TYPE_VOD = "vod";
	public static final String TYPE_LIVE = "liv";
	public static final String TYPE_DOWNLOAD = "dl";
	
	public static final String PROTOCOL_TYPE_HTTP = "http";
	public static final String PROTOCOL_TYPE_RTSP = "rtsp";
	public static final String PROTOCOL_TYPE_RTMP = "rtmp";
	
    /**
     * Defaults to TYPE_VOD until setType is called. setType accepts any string, not only the TYPE_
     * constants.
     */
    private String mType = TYPE_VOD;
    private String mSource;
    private String mPushToUrl;
    private String mOriginalUrl;
    /**
     * setOther replaces this whole string, so a caller that still wants "ext=m3u8" must include it
     * in the new value.
     */
    private String mOther = "ext=m3u8"; // the other info such as video format,using m3u8 or not
    private String mName;
    private String mTaskId;
    
    /**
     * Starts at 0 when no position is set.
     */
    private int mPlayPosition;
    /**
     * Overload protection, encryption and transfer start switched on, and splicing starts off. A
     * new source has to opt out explicitly.
     */
    private boolean mNeedOverLoadProtect = true;
    private boolean mNeedEncrypt = true;
    private boolean mNeedTransfer = true;
    private boolean mIsSpliced = false;
    
    /**
     * Defaults to PROTOCOL_TYPE_HTTP, and the setter accepts any string.
     */
    private String mProtocolType = PROTOCOL_TYPE_HTTP;
    
    private String mToken;
    private String mChannleId;
    private String mAlbumId;
    private String mVideoId;
    private String mLiveId;
    private String mStation;
    private String mAdDuration;

    /**
     * Fields keep their initializers until set. Every setter returns this so calls can be chained,
     * e.g. new MediaSource().setSource(url).setType(TYPE_LIVE).
     */
    public MediaSource() {
    }

    /**
     * @return the mToken
     */
    public String getToken() {
        return mToken;
    }

    /**
     * @param token the mToken to set
     */
    public MediaSource setToken(String token) {
        this.mToken = token;
        return this;
    }

    /**
     * @return the mChannleId
     */
    public String getChannleId() {
        return mChannleId;
    }

    /**
     * @param channleId the mChannleId to set
     */
    public MediaSource setChannleId(String channleId) {
        this.mChannleId = channleId;
        return this;
    }

    /**
     * @return the mAlbumId
     */
    public String getAlbumId() {
        return mAlbumId;
    }

    /**
     * @param albumId the mAlbumId to set
     */
    public MediaSource setAlbumId(String albumId) {
        this.mAlbumId = albumId;
        return this;
    }

    /**
     * @return the mVideoId
     */
    public String getVideoId() {
        return mVideoId;
    }

    /**
     * @param videoId the mVideoId to set
     */
    public MediaSource setVideoId(String videoId) {
        this.mVideoId = videoId;
        return this;
    }

    /**
     * @return the mLiveId
     */
    public String getLiveId() {
        return mLiveId;
    }

    /**
     * @param liveId the mLiveId to set
     */
    public MediaSource setLiveId(String liveId) {
        this.mLiveId = liveId;
        return this;
    }

    /**
     * @return the mStation
     */
    public String getStation() {
        return mStation;
    }

    /**
     * @param station the mStation to set
     */
    public MediaSource setStation(String station) {
        this.mStation = station;
        return this;
    }

    /**
     * @return the mType
     */
    public String getType() {
        return mType;
    }

    /**
     * @param type the mType to set
     */
    public MediaSource setType(String type) {
        this.mType = type;
        return this;
    }

    /**
     * @return the mProtocolType
     */
    public String getProtocolType() {
        return mProtocolType;
    }

    /**
     * @param protocolType the mProtocolType to set
     */
    public MediaSource setProtocolType(String protocolType) {
        this.mProtocolType = protocolType;
        return this;
    }

    /**
     * @return the mAdDuration
     */
    public String getAdDuration() {
        return mAdDuration;
    }

    /**
     * @param adDuration the mAdDuration to set
     */
    public MediaSource setAdDuration(String adDuration) {
        this.mAdDuration = adDuration;
        return this;
    }

    /**
     * Set the video playback address.
     *
     * @param source the playback address
     * @return this
     */
    public MediaSource setSource(String source) {
        this.mSource = source;
        return this;
    }

    /**
     * Get the video playback address
     *
     * @return this video playback address
     */
    public String getSource() {
        return this.mSource;
    }

    /**
     * Set the original url
     *
     * @param originalUrl the original url
     * @return this
     */
    public MediaSource setOriginalUrl(String originalUrl) {
        this.mOriginalUrl = originalUrl;
        return this;
    }

    /**
     * Get the originalUrl.
     *
     * @return the original url
     */
    public String getOriginalUrl() {
        return this.mOriginalUrl;
    }

    /**
     * Set the push url
     *
     * @param rtmpUrl
     *            the url to which we will push the stream
     * @return this
     */
    public MediaSource setPushToUrl(String rtmpUrl) {
        this.mPushToUrl = rtmpUrl;
        return this;
    }

    /**
     * Get the push url.
     *
     * @return the push url
     */
    public String getPushToUrl() {
        return this.mPushToUrl;
    }
    
    /**
     * Set config info.
     *
     * @param option the config 
     * @return this
     */
    public MediaSource setOther(String option) {
        this.mOther = option;
        return this;
    }
    
    /**
     * Get config info.
     *
     * @return the config
     */
    public String getOther() {
        return this.mOther;
    }
    
    /**
     * Set the name.
     *
     * @param name the name
     * @return this
     */
    public MediaSource setName(String name) {
        this.mName = name;
        return this;
    }
    
    /**
     * Get the name.
     *
     * @return the name
     */
    public String getName() {
        return this.mName;
    }

    /**
     * Set the task id.
     *
     * @param taskId the task id
     * @return this
     */
    public MediaSource setTaskId(String taskId) {
        this.mTaskId = taskId;
        return this;
    }
    
    /**
     * Get the task id.
     *
     * @return the task id
     */
    public String getTaskId() {
        return this.mTaskId;
    }
    
    /**
     * Set initial play position
     *
     * @param time the initial play position
     * @return this
     */
    public MediaSource setPlayPosition(int time) {
        this.mPlayPosition = time;
        return this;
    }
    
    /**
     * Get initial play position
     *
     * @return the initial play position
     */
    public int getPlayPosition() {
        return this.mPlayPosition;
    }
    
    /**
     * Set whether the video uses the overload protection.
     *
     * @param overLoadProtect whether use overload protection
     * @return this
     */
    public MediaSource setOverLoadProtect(boolean overLoadProtect) {
        this.mNeedOverLoadProtect = overLoadProtect;
        return this;
    }

    /**
     * Whether the video use the overload protection
     *
     * @return whether use the overload protection
     */
    public boolean needOverLoadProtect() {
        return this.mNeedOverLoadProtect;
    }
    
    /**
     * Set whether the video url needs encrypt.
     *
     * @param encrypt whether use encrypt
     * @return this
     */
    public MediaSource setEncrypt(boolean encrypt) {
        this.mNeedEncrypt = encrypt;
        return this;
    }

    /**
     * Whether the video url use the encrypt
     *
     * @return whether use the encrypt
     */
    public boolean needEncrypt() {
        return this.mNeedEncrypt;
    }
    
    /**
     * Set whether push or pull use the transfer.
     *
     * @param transfer whether use transfer
     * @return this
     */
    public MediaSource setTransfer(boolean transfer) {
        this.mNeedTransfer = transfer;
        return this;
    }

    /**
     * Whether push or pull use the transfer
     *
     * @return whether use the transfer
     */
    public boolean needTransfer() {
        return this.mNeedTransfer;
    }
    
    /**
     * Set whether is spliced.
     *
     * @param flag is spliced
     * @return this
     */
    public MediaSource setSpliced(boolean flag) {
        this.mIsSpliced = flag;
        return this;
    }

    /**
     * Whether is spliced
     *
     * @return whether is spliced
     */
    public boolean isSpliced() {
        return this.mIsSpliced;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in MediaSource(Parcel) field for field. A
        // field added, removed or moved in one place must change in the other at the same
        // position, or every later value is read into the wrong field.
        dest.writeString(mType);
        dest.writeString(mSource);
        dest.writeString(mPushToUrl);
        dest.writeString(mOriginalUrl);
        dest.writeString(mOther);
        dest.writeString(mName);
        dest.writeString(mTaskId);
        dest.writeInt(mPlayPosition);
        // Booleans are written as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(mNeedOverLoadProtect ? 1 : 0);
        dest.writeInt(mNeedEncrypt ? 1 : 0);
        dest.writeInt(mNeedTransfer ? 1 : 0);
        dest.writeInt(mIsSpliced ? 1 : 0);
        dest.writeString(mProtocolType);
        dest.writeString(mToken);
        dest.writeString(mChannleId);
        dest.writeString(mAlbumId);
        dest.writeString(mVideoId);
        dest.writeString(mLiveId);
        dest.writeString(mStation);
        dest.writeString(mAdDuration);
    }

    /**
     * The Parcelable framework looks this field up by the name CREATOR, so it must stay public,
     * static and named exactly so.
     */
    public static final Parcelable.Creator<MediaSource> CREATOR = new Parcelable.Creator<MediaSource>() {

        @Override
        public MediaSource createFromParcel(Parcel source) {

            return new MediaSource(source);
        }

        @Override
        public MediaSource[] newArray(int size) {

            // Elements start as null.
            return new MediaSource[size];
        }
    };

    public MediaSource(Parcel source) {
        // A null parcel leaves every field at its initializer: type TYPE_VOD, other "ext=m3u8",
        // protocol http, the three need-flags true and spliced false.
        if (source == null) {
            return;
        }
        // From here on each read replaces the initializer, so a null written by writeToParcel
        // comes back as null, not as the default.
        this.mType = source.readString();
        this.mSource = source.readString();
        this.mPushToUrl = source.readString();
        this.mOriginalUrl = source.readString();
        this.mOther = source.readString();
        this.mName = source.readString();
        this.mTaskId = source.readString();
        this.mPlayPosition = source.readInt();
        // Any value other than 1, including 0, reads back as false.
        this.mNeedOverLoadProtect = source.readInt() == 1;
        this.mNeedEncrypt = source.readInt() == 1;
        this.mNeedTransfer = source.readInt() == 1;
        this.mIsSpliced = source.readInt() == 1;
        this.mProtocolType = source.readString();
        this.mToken = source.readString();
        this.mChannleId = source.readString();
        this.mAlbumId = source.readString();
        this.mVideoId = source.readString();
        this.mLiveId = source.readString();
        this.mStation = source.readString();
        this.mAdDuration = source.readString();
    }
    
    @Override
    public String toString() {
        // Lists the fields in the same order as writeToParcel.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("MediaSource [");
        stringBuffer.append("mType=").append(this.mType);
        stringBuffer.append(", mSource=").append(this.mSource);
        stringBuffer.append(", mPushToUrl=").append(this.mPushToUrl);
        stringBuffer.append(", mOriginalUrl=").append(this.mOriginalUrl);
        stringBuffer.append(", mOther=").append(this.mOther);
        stringBuffer.append(", mName=").append(this.mName);
        stringBuffer.append(", mTaskId=").append(this.mTaskId);
        stringBuffer.append(", mPlayPosition=").append(this.mPlayPosition);
        stringBuffer.append(", mNeedOverLoadProtect=").append(this.mNeedOverLoadProtect);
        stringBuffer.append(", mNeedEncrypt=").append(this.mNeedEncrypt);
        stringBuffer.append(", mNeedTransfer=").append(this.mNeedTransfer);
        stringBuffer.append(", mIsSpliced=").append(this.mIsSpliced);
        stringBuffer.append(", mProtocolType=").append(this.mProtocolType);
        stringBuffer.append(", mToken=").append(this.mToken);
        stringBuffer.append(", mChannleId=").append(this.mChannleId);
        stringBuffer.append(", mAlbumId=").append(this.mAlbumId);
        stringBuffer.append(", mVideoId=").append(this.mVideoId);
        stringBuffer.append(", mLiveId=").append(this.mLiveId);
        stringBuffer.append(", mStation=").append(this.mStation);
        stringBuffer.append(", mAdDuration=").append(this.mAdDuration).append("]");
        return stringBuffer.toString();
    }
}
