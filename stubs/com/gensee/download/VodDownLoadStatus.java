/*
 * Stand-in for the Gensee SDK's VodDownLoadStatus (no registry serves that SDK): the states of a
 * download entry. The numbers are this stand-in's own.
 */
package com.gensee.download;

public enum VodDownLoadStatus {
    /** Taken up, connecting. */
    BEGIN(0),
    /** Bytes are arriving. */
    START(1),
    /** Queued behind another download. */
    WAIT(2),
    /** Refused; never set by this stand-in. */
    DENY(3),
    FINISH(4),
    STOP(5),
    FAILED(6);

    private final int status;

    VodDownLoadStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
