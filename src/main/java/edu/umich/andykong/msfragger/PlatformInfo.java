/*
 * Reports the operating system name and the host processor architecture; on Windows it reads the
 * architecture environment variables rather than the JVM's os.arch property.
 */
package edu.umich.andykong.msfragger;

class PlatformInfo {
    private static boolean isWindows() {
        String osName = System.getProperty("os.name");
        if (osName == null) {
            return true; // treat an unknown OS as Windows
        }
        return osName.toLowerCase().startsWith("win");
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static String getOsArch() {
        try {
            if (isWindows()) {
                // use this workaround for Windows to get correct host architecture in case WoW64 mode
                String wowArch = System.getenv("PROCESSOR_ARCHITEW6432");
                if (wowArch != null) {
                    return wowArch;
                }

                wowArch = System.getenv("PROCESSOR_ARCHITECTURE");
                if (wowArch != null) {
                    return wowArch;
                }

            } else {
                String osArch = System.getProperty("os.arch");
                if (osArch != null) {
                    return osArch;
                }
            }

        } catch(IllegalArgumentException ignored) {
        }

        // Reached when no variable matched or a lookup threw IllegalArgumentException; the result
        // may be null.
        return System.getProperty("os.arch");
    }
}
