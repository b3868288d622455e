package com.solvito.tiku.json;

import java.io.Serializable;

/**
 * One row of the local vod table: a download's stored status and local path.
 */
public class LiveVod implements Serializable {
    public String vodId = "";
    public String status = "";
    public String localPath = "";
}
