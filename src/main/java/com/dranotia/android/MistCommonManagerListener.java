package com.dranotia.android;

/**
 * Receives the request and response bookkeeping of MistCommonManager.
 */
public interface MistCommonManagerListener {

    /**
     * A location reply, or null when a request got no reply in time.
     *
     * @param responseLatency   milliseconds from sending to the reply; 0 when the reply matched no
     *                          sent request, -1 when there is no reply
     * @param responseSeqNum    sequence number of the answered request, -1 if unknown
     * @param responseIntNum    web socket counter of the answered request, -1 if unknown
     * @param location          the reply JSON, or null
     */
    void didUpdateLatency(long responseLatency, long responseSeqNum, long responseIntNum, String location);

    void didUpdateOverallUnansweredRequestsCount(long unansweredCount);

    void didUpdateTimedOutRequests(long timedOutCount);

    /**
     * A request went out under handle; reqTime is the "Date" of the packet it carried.
     */
    void onHandleForRequest(int handle, String reqTime);

    /**
     * A reply arrived for the request sent under handle.
     */
    void onHandleForResponse(int handle);
}
