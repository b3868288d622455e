/*
 * Stand-in for the Gensee SDK's VodDownLoadEntity (no registry serves that SDK): one entry of the
 * download list.
 */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
    final String downLoadId;
    int nStatus = VodDownLoadStatus.WAIT.getStatus();
    int nPercent;
    long nLength;
    /** Set by stop() or release() to end this entry's transfer. */
    transient volatile boolean cancelled;

    VodDownLoadEntity(String downLoadId) {
        this.downLoadId = downLoadId;
    }

    public int getnStatus() {
        return nStatus;
    }

    /** The server gives no title, so the subject is the vod id. */
    public String getVodSubject() {
        return downLoadId;
    }

    public int getnPercent() {
        return nPercent;
    }

    public String getDownLoadId() {
        return downLoadId;
    }

    /** The file's length in bytes, once the server has said it. */
    public long getnLength() {
        return nLength;
    }

    public String getNickName() {
        return downLoadId;
    }
}
