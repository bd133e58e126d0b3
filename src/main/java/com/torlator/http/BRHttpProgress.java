/*
 * A serializable, mutable record of one transfer's progress: an upload flag, the bytes completed,
 * the total bytes and a rate.
 */
package com.torlator.http;

import java.io.Serializable;

public class BRHttpProgress implements Serializable {

    private static final long serialVersionUID = 5049956902177153269L;

    public boolean upload;
    public long bytesComplete;
    public long bytesTotal;
    public long rateBps;

}
