package ir.vallatix.ai;

/**
 * The checks of DirectUpdate.validate on what an update file is. Each throws SecurityException when
 * it fails.
 */
final class ReleaseGuards {

    /**
     * The file's SHA-256 must be the one the policy names.
     */
    static void digest(String expected, String actual) {
        if (!expected.equalsIgnoreCase(actual)) throw new SecurityException();
    }

    /**
     * The archive must be this app, at the policy's version code, and newer than the installed one.
     */
    static void identity(String installedPackage, String archivePackage, long installedVersion, long archiveVersion, long policyVersion) {
        if (!installedPackage.equals(archivePackage)
                || archiveVersion != policyVersion
                || archiveVersion <= installedVersion) {
            throw new SecurityException();
        }
    }
}
