package com.dranotia.android;

/**
 * Checks of the cloud environment's server identity.
 */
class MSTEnv {

    /**
     * True when a common name (CN) of the certificate subject names the host, ignoring case. The
     * subject is the DN text as MistTrustManager records it, e.g. "cn=ws-p.example, o=example vendor".
     */
    static boolean isValidHost(String subjectDN, String host) {
        if (subjectDN == null || host == null) {
            return false;
        }
        for (String attribute : subjectDN.split(",")) {
            String[] typeAndValue = attribute.trim().split("=", 2);
            if (typeAndValue.length == 2 && typeAndValue[0].trim().equalsIgnoreCase("cn")
                    && typeAndValue[1].trim().equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }
}
