package liquibase.license.pro.keygen;

/**
 * The single answer to "is this a Keygen licence?".
 */
public final class KeygenLicenseDetector {

  private KeygenLicenseDetector() {
  }

  /**
   * @return true for a Keygen licence
   */
  public static boolean isKeygenLicense(String license) {
    // This delegates to KeygenShLicenseFile, so the file format is recognised in one place.
    return KeygenShLicenseFile.isLicenseFile(license);
  }

 /**
  * Whether the string is a licence of another kind than Keygen.
  *
  * @param license the licence text
  * @return true if it is not blank and not a Keygen licence
  */
  public static boolean isTrueLicense(String license) {
      // Null and blank text count as neither kind, and a Keygen licence is never reported as true.
      return license != null && !license.isBlank() && !isKeygenLicense(license);
  }

}
