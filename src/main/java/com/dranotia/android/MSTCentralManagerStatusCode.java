/*
 * Statuses passed with log messages to receivedLogMessageForCode, from sending JSON through
 * connecting to disconnected.
 */
package com.dranotia.android;

public enum MSTCentralManagerStatusCode {
    MSTCentralManagerStatusCodeSentJSON,
    MSTCentralManagerStatusCodeReceivedLE,
    MSTCentralManagerStatusCodeDownloadingMetaData,
    MSTCentralManagerStatusCodeConnecting,
    MSTCentralManagerStatusCodeConnected,
    MSTCentralManagerStatusCodeDisconnected
}
