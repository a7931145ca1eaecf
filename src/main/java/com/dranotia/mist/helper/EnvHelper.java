package com.dranotia.mist.helper;

/**
 * Maps the environment letter the enrolment returns to the environment name saved in a venue
 * config, and that name to the topic the SDK uses for the environment (MSTCentralManager).
 */
public class EnvHelper {

    /**
     * Never returns null. A value that is no known letter is returned as it is.
     */
    public static String getEnvForEnvType(String envType) {
        if (envType == null) {
            return "";
        }
        switch (envType) {
            case "P":
                return "Production";
            case "S":
                return "Staging";
            case "D":
                return "Dev";
            case "E":
                return "EU";
            case "K":
                return "Kalam";
            default:
                // "G", "g", "M" and names that are already full keep their value.
                return envType;
        }
    }

    public static String getTopicForEnv(String env) {
        switch (env) {
            case "Staging":
            case "g":
                return "mobile-client-staging";
            case "Dev":
                return "mobile-client-dev";
            case "Kalam":
                return "mobile-client-kalam";
            case "EU":
                return "mobile-client-eu";
            case "M":
                return "mobile-client-use1prod2";
            default:
                // Production, G, and the SDK's default for any other environment.
                return "mobile-client-production";
        }
    }
}
