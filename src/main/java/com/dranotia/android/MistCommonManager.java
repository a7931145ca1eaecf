package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.util.HashMap;
import java.util.Locale;

/**
 * Bookkeeping of the location requests sent on "ep-req": each sent handle is kept until its reply
 * arrives, the reply is handed on with its latency, and requests left without a reply for longer
 * than MSTCentralManager.NETWORK_LATENCY_THRESHOLD_MS are counted as timed out.
 * <p>
 * The listener is always called outside this object's lock, since the listener locks itself and
 * requests and replies come from different threads.
 */
class MistCommonManager {

    private static final String TAG = "MistCommonManager";

    private final MistCommonManagerListener mistCommonManagerListener;

    /**
     * Unanswered requests by handle. Handles wrap at 127, so a new request replaces an old one sent
     * under the same handle.
     */
    private final HashMap<Integer, UnansweredRequest> unansweredRequests = new HashMap<>();

    private long timedOutRequests;

    private static class UnansweredRequest {
        final long sentTimeMs;
        final long seqNum;
        final long webSocketCounter;
        final long registeredTimeMs;
        boolean timedOut;

        UnansweredRequest(long sentTimeMs, long seqNum, long webSocketCounter, long registeredTimeMs) {
            this.sentTimeMs = sentTimeMs;
            this.seqNum = seqNum;
            this.webSocketCounter = webSocketCounter;
            this.registeredTimeMs = registeredTimeMs;
        }
    }

    MistCommonManager(MistCommonManagerListener mistCommonManagerListener) {
        this.mistCommonManagerListener = mistCommonManagerListener;
    }

    /**
     * Records a location request just sent.
     *
     * @param handle           the "ep-req" handle it went out under
     * @param sentTimeMs       the time latency is measured from: the send time, or for a resend
     *                         the time the packet was made
     * @param seqNum           sequence number of the packet
     * @param webSocketCounter web socket counter of the packet
     * @param isResend         whether the packet is resent from the offline cache
     * @param packetDate       the packet's "Date"
     */
    void setUnansweredRequest(int handle, long sentTimeMs, long seqNum, long webSocketCounter,
                              boolean isResend, String packetDate) {
        long now = System.currentTimeMillis();
        int newlyTimedOut;
        long unansweredCount;
        long timedOutCount;
        synchronized (this) {
            newlyTimedOut = countTimedOut(now);
            UnansweredRequest replaced = unansweredRequests.put(handle,
                    new UnansweredRequest(sentTimeMs, seqNum, webSocketCounter, isResend ? now : sentTimeMs));
            // A request whose handle is reused before it got a reply will never get one.
            if (replaced != null && !replaced.timedOut) {
                timedOutRequests++;
                newlyTimedOut++;
            }
            unansweredCount = unansweredRequests.size();
            timedOutCount = timedOutRequests;
        }
        mistCommonManagerListener.onHandleForRequest(handle, packetDate);
        mistCommonManagerListener.didUpdateOverallUnansweredRequestsCount(unansweredCount);
        reportTimedOut(newlyTimedOut, timedOutCount);
    }

    /**
     * Matches a location reply to its request and hands it on with the latency. A reply to an
     * unknown handle is handed on with latency 0, which marks it as of unknown lag.
     */
    void setReceivedResponse(int handle, long receivedTimeMs, String message) {
        UnansweredRequest request;
        int newlyTimedOut;
        long unansweredCount;
        long timedOutCount;
        synchronized (this) {
            request = unansweredRequests.remove(handle);
            newlyTimedOut = countTimedOut(receivedTimeMs);
            unansweredCount = unansweredRequests.size();
            timedOutCount = timedOutRequests;
        }
        mistCommonManagerListener.onHandleForResponse(handle);
        if (request != null) {
            long latency = receivedTimeMs - request.sentTimeMs;
            if (MSTCentralManager.DEBUG) {
                MistLog.d(TAG, String.format(Locale.US, "Reply to request #%d (seq %d) after %d ms", handle, request.seqNum, latency));
            }
            mistCommonManagerListener.didUpdateLatency(latency, request.seqNum, request.webSocketCounter, message);
            mistCommonManagerListener.didUpdateOverallUnansweredRequestsCount(unansweredCount);
        } else {
            mistCommonManagerListener.didUpdateLatency(0, -1, -1, message);
        }
        reportTimedOut(newlyTimedOut, timedOutCount);
    }

    /**
     * Marks the requests unanswered past the threshold as timed out; each counts once, and a late
     * reply is still matched.
     */
    private int countTimedOut(long now) {
        int newlyTimedOut = 0;
        for (UnansweredRequest request : unansweredRequests.values()) {
            if (!request.timedOut && now - request.registeredTimeMs > MSTCentralManager.NETWORK_LATENCY_THRESHOLD_MS) {
                request.timedOut = true;
                newlyTimedOut++;
            }
        }
        timedOutRequests += newlyTimedOut;
        return newlyTimedOut;
    }

    /**
     * Reports the new total, and for each request that timed out a missing location (null, with
     * -1 for the latency and numbers, which means nothing new).
     */
    private void reportTimedOut(int newlyTimedOut, long timedOutCount) {
        if (newlyTimedOut > 0) {
            mistCommonManagerListener.didUpdateTimedOutRequests(timedOutCount);
            for (int i = 0; i < newlyTimedOut; i++) {
                mistCommonManagerListener.didUpdateLatency(-1, -1, -1, null);
            }
        }
    }
}
