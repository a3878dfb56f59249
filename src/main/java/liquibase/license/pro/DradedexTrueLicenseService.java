/*
 * Implements the host's license service over a map of license managers, one per tier subject (Pro
 * and Labs), built in the constructor. Installing is lazy: licenseIsInstalled reads the configured
 * key the first time installedLicenses is empty and passes it through installLicense to
 * installFromBase64String, which offers it to each manager and records the tiers that keep it.
 * Later queries pick the highest-valued installed tier through getRelevantLicenseTier and read
 * that manager's license for holder, expiry and subject. Three pieces of state carry across calls
 * and shape the text from getLicenseInfo: a cached invalid subject, an expired flag and a
 * once-only failure log.
 */
package liquibase.license.pro;

import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;
import com.dradedex.liquibase.ext.util.ProConfigurationUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.license.LicenseInfo;
import liquibase.license.LicenseInstallResult;
import liquibase.license.LicenseService;
import liquibase.license.Location;
import liquibase.logging.Logger;
import liquibase.util.LiquibaseUtil;
import liquibase.util.StreamUtil;
import liquibase.util.StringUtil;

import net.java.truelicense.core.k;
import net.java.truelicense.core.p;
import net.java.truelicense.core.t;
import net.java.truelicense.core.z;

/**
 * Implementation of LicenseService using TrueLicense library
 */
public class DradedexTrueLicenseService implements LicenseService {

    private static final String INVALID_LICENSE_KEY_WARN = "WARNING! Invalid license key detected: Licensed Liquibase features disabled! Get a free trial license key at https://vendor.example/trial and include liquibase.licenseKey in defaults file, or add via CLI or Environment variable. Learn more at https://docs.vendor.example.";
    private static final String LICENSE_HAS_EXPIRED = "Your Liquibase License has expired!";
    private static final String EXPIRED_LICENSE_KEY_WARN = "WARNING! " + LICENSE_HAS_EXPIRED + " Licensed Liquibase" +
            " features will be disabled! Get a free trial license key at https://vendor.example/trial";
    private static final String RENEW_MSG = "To renew your Liquibase license key please contact sales@vendor.example" +
            " or go to https://www.vendor.example/pricing";
    private static final String LIQUIBASE_LICENSED_MESSAGE = "%s %s by Liquibase licensed to %s until %s";
    private static final String PRO_DISTRIBUTION_LICENSED_MESSAGE = "Liquibase Secure license issued to %s, valid until %s";
    public static final String LIQUIBASE_OPEN_SOURCE_MSG = "Liquibase Open Source %s by Liquibase";
    private static final String VALIDITY_PERIOD_EXPIRED = "License validity period has expired";

    /**
     * Keyed by tier subject, and installFromBase64String walks this key set. As a HashMap, its
     * iteration order is not guaranteed to be the order the managers were added.
     */
    private Map<String, p> managers = new HashMap<>();
    /**
     * Static, so the once-only failure log is shared by every instance in the JVM, and neither
     * disable nor reset clears it.
     */
    private static AtomicBoolean hasLoggedLicenseFailure = new AtomicBoolean(false);
    /**
     * Result of the lazy install in licenseIsInstalled. getLicenseInfo shows its messages when
     * nothing is installed and the license is not known to be expired.
     */
    private LicenseInstallResult installResult;
    private String buildVersion;

    /**
     * Tiers whose managers kept the key. While it is empty, the next licenseIsInstalled call
     * installs the configured key again. Repeated tiers do no harm, because only the maximum value
     * is used.
     */
    private final List<LicenseTier> installedLicenses = new ArrayList<>(LicenseTier.values().length);
    /**
     * Subject cached by the first logged validation failure. licenseIsValid then rejects it before
     * doing any other work.
     */
    private String knownInvalidLicense;
    /**
     * Set once an exception message reads as expiry. Nothing in this class clears it, so later
     * licenseIsInstalled calls skip the manager check.
     */
    private boolean knownExpiredLicense = false;

    public DradedexTrueLicenseService() {
        addManager(LicenseTier.PRO.getSubject());
        addManager(LicenseTier.LABS.getSubject());
        // Read once and reused by both the licensed message and the open source message.
        buildVersion = LiquibaseUtil.getBuildVersionInfo();
    }

    private void addManager(String subject) {
        p manager = LicensingSchema.manager(subject);
        managers.put(subject, manager);
    }

    @Override
    public int getPriority() {
        // 0 is the lowest priority a service can report and still be selected by the host.
        return 0;
    }

    /**
     * For example, a message containing "License validity period has expired" gives true, and null
     * gives false.
     */
    public static boolean saysExpired(String message) {
        if (message == null) {
            return false;
        }
        return message.contains(VALIDITY_PERIOD_EXPIRED) || message.contains(LICENSE_HAS_EXPIRED);
    }

    @Override
    public boolean licenseIsValid(String subject) {
        // A null subject throws NullPointerException here.
        if (subject.equals(knownInvalidLicense)) {
            return false;
        }

        // This call may install the configured key, so installedLicenses can change before the
        // checks below run.
        if (!licenseIsInstalled()) {
            return false;
        }
        final Logger log = Scope.getCurrentScope().getLog(getClass());

        LicenseTier licenseTier = LicenseTier.fromSubject(subject);
        if (licenseTier == null) {
            log.severe(String.format("Unrecognized license subject: %s", subject));
            return false;
        }

        try {
            p manager = managers.get(subject);
            if (manager == null) {
                log.severe("Could not create LicenseConsumerManager");
                return false;
            }

            // Returning from h without a t exception is what counts as valid here. Any t goes to
            // the catch.
            manager.h();
            return true;

        } catch (t e) {
            // A failed tier still passes when any of its superset tiers passes. Each superset is
            // checked recursively in turn, and the first that passes returns true.
            if (licenseTier.getSupersetLicenses() != null) {
                for (LicenseTier supersetLicense : licenseTier.getSupersetLicenses()) {
                    if (licenseIsValid(supersetLicense.getSubject())) {
                        return true;
                    }
                }
            }

            //
            // Log the license exception once and once only
            //
            if (!hasLoggedLicenseFailure.getAndSet(true)) {
                String messageString = String.format("License with subject '%s' is not valid. %s",
                        subject, e.getMessage());
                Scope.getCurrentScope().getLog(getClass()).severe(messageString, e);
                // Only the call that wins the log flag caches its subject. After the first logged
                // failure in the JVM, other failing subjects are not cached.
                knownInvalidLicense = subject;
            }

            return false;
        }

    }

    @Override
    public String getLicenseInfo() {
        StringBuilder licenseSummary = new StringBuilder();

        boolean isProDistribution = ProConfigurationUtil.isProDistribution();

        if (!licenseIsInstalled()) {

            // This calls licenseIsInstalled again, which reinstalls the configured key while
            // installedLicenses stays empty and replaces installResult.
            if (!licenseIsValid(LicenseTier.PRO.getSubject())) {
                if (knownExpiredLicense) {
                    licenseSummary.append(EXPIRED_LICENSE_KEY_WARN)
                            .append(StreamUtil.getLineSeparator())
                            .append(RENEW_MSG)
                            .append(StreamUtil.getLineSeparator());
                } else {
                    // installResult stays null when no key was configured, so only the open source
                    // line below is written.
                    if (installResult != null && installResult.messages != null && installResult.messages.size() > 0) {
                        licenseSummary.append(StringUtil.join(installResult.messages, StreamUtil.getLineSeparator()))
                                .append(StreamUtil.getLineSeparator());
                    }
                }
            }

            // add open source message unless you're using Liquibase Secure distribution
            if (!isProDistribution) {
                licenseSummary.append(String.format(LIQUIBASE_OPEN_SOURCE_MSG, buildVersion));
            }
        } else {

            // An expired license ends early, returning just the expiry warning and the renewal
            // text, with no holder or date.
            if (knownExpiredLicense) {
                licenseSummary.append(EXPIRED_LICENSE_KEY_WARN)
                        .append(StreamUtil.getLineSeparator())
                        .append(RENEW_MSG)
                        .append(StreamUtil.getLineSeparator());
                return licenseSummary.toString();
            }

            p manager = getRelevantManager();
            if (manager != null) {
                try {
                    k license = manager.g();
                    // The holder name is read as a distinguished name and its CN value is shown.
                    // For example, "CN=Example Org, O=Unit" gives "Example Org".
                    String issuedTo = getValByAttributeTypeFromIssuerDN(license.getHolder().getName(), "CN");
                    Date expirationDate = license.getNotAfter();
                    // The pattern is the layout that Date.toString uses.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

                    // The Secure distribution leaves out the subject and build version. Otherwise
                    // the subject is shown through getDisplaySubject.
                    String licensedMessage = isProDistribution ?
                            String.format(PRO_DISTRIBUTION_LICENSED_MESSAGE, issuedTo, dateFormat.format(expirationDate)) :
                            String.format(LIQUIBASE_LICENSED_MESSAGE, getDisplaySubject(license), buildVersion, issuedTo, dateFormat.format(expirationDate));
                    // Integer.MAX_VALUE when the expiry could not be read, which fails the
                    // about-to-expire test only if that test also failed to read it.
                    int daysTillExpiration = daysTilExpiration();

                    // Both tests must hold: expiry within 30 days, and more than zero days left.
                    // So 12 days left gives the warning, while 0 days or a past date gives the
                    // plain message.
                    if (licenseIsAboutToExpire() && daysTillExpiration > 0) {
                        licenseSummary.append(licensedMessage)
                                .append(StreamUtil.getLineSeparator())
                                .append(String.format("WARNING!  Your license will expire in %d days!", daysTillExpiration))
                                .append(StreamUtil.getLineSeparator())
                                .append(RENEW_MSG);
                    } else {
                        licenseSummary.append(licensedMessage);
                    }
                } catch (t ex) {
                    //do nothing
                }
            }
        }

        return licenseSummary.toString();
    }

    private static String getDisplaySubject(k license) {
        // Every occurrence is replaced, so a subject "X Pro" shows as "X Secure".
        return license.getSubject().replace("Pro", "Secure");
    }

    @Override
    public LicenseInfo getLicenseInfoObject() {
        // Returns null when nothing is installed, when no tier was recorded, or when reading the
        // license throws t.
        if (licenseIsInstalled()) {
            p manager = getRelevantManager();
            if (manager != null) {
                try {
                    k license = manager.g();
                    String issuedTo = getValByAttributeTypeFromIssuerDN(license.getHolder().getName(), "CN");
                    Date expirationDate = license.getNotAfter();
                    return new LicenseInfo(issuedTo, expirationDate, license.getInfo(), license.getIssued());

                } catch (t ex) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public boolean licenseIsInstalled() {
        // The configured key is read and installed only while no tier is recorded. A missing key
        // returns false and leaves installResult untouched.
        if (installedLicenses.isEmpty()) {
            ConfiguredValue<String> configuredLicense = getLicenseKey();
            if (configuredLicense != null && configuredLicense.found()) {
                // The provided value's description becomes the location text used in the install
                // log lines.
                installResult = installLicense(new Location(configuredLicense.getProvidedValue().describe(), configuredLicense.getValue()));
            } else {
                return false;
            }
        }

        final Logger log = Scope.getCurrentScope().getLog(getClass());
        boolean anyInstalled = false;
        // Only the highest-valued installed tier is checked. If the install recorded no tier, this
        // is null and the result is false.
        p manager = getRelevantManager();

        if (manager != null) {
            try {
                // Once expiry is known, the check is skipped and anyInstalled stays false.
                // getLicenseInfo then takes its not-installed branch and still prints the expiry
                // warning.
                if (!knownExpiredLicense) {
                    manager.h();
                    anyInstalled = true;
                }
            } catch (z lve) {
                // A z exception still counts as installed. The call that first sees expiry returns
                // true, so getLicenseInfo prints the warning from its installed branch.
                if (saysExpired(lve.getMessage())) {
                    knownExpiredLicense = true;
                }
                log.severe(lve.getMessage(), lve);
                anyInstalled = true;
            } catch (t lme) {
                // log the message, but set to false to indicate there is no valid license.
                //
                // Avoid logging very repetitive messages if the license has failed.
                if (!hasLoggedLicenseFailure.getAndSet(true)) {
                    // Any other t means there is no valid license. It is logged only if no failure
                    // has yet been logged in the JVM.
                    LicenseTier licenseTier = getRelevantLicenseTier();
                    log.severe(String.format("License with subject '%s' is not valid. %s",
                            licenseTier == null ? null : licenseTier.getSubject(), lme.getMessage()), lme);
                }

                anyInstalled = false;
            }
        }
        return anyInstalled;
    }

    @Override
    public void disable() {
        // Only the recorded tiers are cleared, so the next licenseIsInstalled call reinstalls the
        // key. The cached subject and the expired flag stay as they are.
        installedLicenses.clear();
    }

    @Override
    public void reset() {
        // Same effect as disable: the recorded tiers are cleared and the flags are kept.
        installedLicenses.clear();
    }

    @Override
    public LicenseInstallResult installLicense(Location... locations) {
        final LicenseInstallResult result = new LicenseInstallResult(0);
        Map<String, Object> scopedValues = new HashMap<>();
        // The install runs in a child scope with log message filtering turned off.
        scopedValues.put(GlobalConfiguration.FILTER_LOG_MESSAGES.getKey(), false);

        try {
            Scope.child(scopedValues, new Scope.ScopedRunner() {
                @Override
                public void run() {
                    for (Location location : locations) {
                        // Each location's result is merged into one. Exceptions from the scope are
                        // swallowed, so the caller gets whatever was merged before a failure.
                        result.add(installFromBase64String(location));
                    }
                }
            });
        } catch (Exception e) {
            // fail silently
        }

        return result;
    }

    @Override
    public boolean licenseIsAboutToExpire() {
        boolean anyAboutToExpire = false;
        p manager = getRelevantManager();

        if (manager != null) {
            try {
                k license = manager.g();
                // Uses 30 calendar days from now. A license ending inside that window, or already
                // ended, counts as about to expire.
                Date thirtyDaysFromNow = addDays(new Date(), 30);
                anyAboutToExpire = license.getNotAfter().before(thirtyDaysFromNow);
            } catch (t e) {
                //do nothing
            }
        }
        return anyAboutToExpire;
    }

    /**
     * Get the number of days until the relevant installed license expires,
     * or {@link Integer#MAX_VALUE} when it cannot be determined.
     */
    @Override
    public int daysTilExpiration() {
        int smallestDifference = Integer.MAX_VALUE;
        p manager = getRelevantManager();

        if (manager != null) {
            try {
                // Only one manager is consulted, so the minimum is that license's day difference,
                // or MAX_VALUE when reading it throws.
                int diff = daysDifference(manager.g().getNotAfter());
                if (diff < smallestDifference) {
                    smallestDifference = diff;
                }
            } catch (t e) {
                //do nothing
            }
        }
        return smallestDifference;
    }

    @Override
    public Date getExpirationDate() {
        p manager = getRelevantManager();
        if (manager != null) {
            try {
                // Null when no tier is recorded or when reading the license throws.
                return manager.g().getNotAfter();
            } catch (t e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public ConfiguredValue<String> getLicenseKey() {
        return LiquibaseLabsConfiguration.getLicenseKey();
    }

    private p getRelevantManager() {
        LicenseTier highestValueLicenseTier = getRelevantLicenseTier();
        if (highestValueLicenseTier != null) {
            return managers.get(highestValueLicenseTier.getSubject());
        } else {
            return null;
        }
    }

    private LicenseTier getRelevantLicenseTier() {
        // The highest getValue wins among installed tiers, and an empty list gives null.
        return installedLicenses.stream().max(Comparator.comparingInt(LicenseTier::getValue)).orElse(null);
    }

    private LicenseInstallResult installFromBase64String(Location location) {
        int exitCode = 0;
        //
        // Collect message(s) to return them to the client.
        //
        StringBuilder retVal = new StringBuilder();
        Logger log = Scope.getCurrentScope().getLog(getClass());

        boolean isProDistribution = ProConfigurationUtil.isProDistribution();

        // The same key is offered to each manager in the map's order. A success continues to the
        // next manager, so one key can record several tiers. The first failure breaks out, so
        // later managers are never tried.
        for (String subject : managers.keySet()) {
            try {
                p manager = managers.get(subject);

                // Attempt to install the license using the current manager.
                //
                manager.a(new Base64Source(location.getValue()));

                // It is possible to load another subject's license with a different manager
                // without an exception being thrown. If we detect that there is another
                // manager that can load this license file, we want to use that manager
                // instead.
                k installedLicense = manager.g();
                // A license whose subject differs from this manager's is passed over when some
                // manager in the map has that subject. Only the manager for that exact subject
                // records it, on its own turn, whether that comes before or after this one.
                if (!installedLicense.getSubject().equals(subject) && anotherManagerCanProcess(managers, installedLicense)) {
                    // If another manager has claimed this license, uninstall it and don't throw
                    // an exception.
                    manager.i();
                    continue;
                }
                // Tiers are recorded only while no subject is cached as invalid. After a logged
                // validation failure, an accepted key logs nothing and records nothing.
                if (knownInvalidLicense == null) {
                    log.info("Successfully installed license from " + location + ".\n");
                    installedLicenses.add(LicenseTier.fromSubject(subject));
                }
                continue;

            } catch (z lve) {
                exitCode = 1;

                // An expired key gets the expiry warning in every distribution. Any other z
                // failure adds the trial warning only outside the Secure distribution, and both
                // kinds are logged.
                if (saysExpired(lve.getMessage())) {
                    retVal.append(EXPIRED_LICENSE_KEY_WARN).append("\n").append(RENEW_MSG);
                    log.severe(lve.getMessage(), lve);
                } else {
                    if (!isProDistribution) {
                        retVal.append(INVALID_LICENSE_KEY_WARN);
                    }
                    log.severe("Could not install license from " + location + ". Please contact sales@vendor.example\n" + lve.getMessage() + "\n", lve);
                }
            } catch (Exception ex) {
                exitCode = 1;
                if (!isProDistribution) {
                    retVal.append(INVALID_LICENSE_KEY_WARN);
                }
                log.severe("Could not install license from " + location + ". Please contact sales@vendor.example\n" + ex.getMessage() + "\n", ex);
            }
            // Reached only after a failure, because success paths continue. The exit code stays 1
            // and the collected text is returned.
            break;
        }
        return new LicenseInstallResult(exitCode, retVal.toString());
    }

    private boolean anotherManagerCanProcess(Map<String, p> managers, k installedLicense) {
        // True when any manager's subject exactly equals the license's subject, compared
        // case-sensitively.
        return managers.entrySet().stream().anyMatch(m -> m.getKey().equals(installedLicense.getSubject()));
    }

    private static Date addDays(Date date, int days) {
        // Uses the default time zone, so adding days keeps the same wall-clock time across
        // daylight saving changes.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static int daysDifference(Date date) {
        LocalDate now = LocalDate.now();
        long mili = date.getTime();
        // The target day is the instant's UTC day, because toDays truncates milliseconds since the
        // epoch, while today uses the default zone. A date ten days ahead gives about 10 and
        // yesterday gives about -1, shifted by the zone offset.
        LocalDate futureDate = LocalDate.ofEpochDay(TimeUnit.MILLISECONDS.toDays(mili));
        return (int) ChronoUnit.DAYS.between(now, futureDate);
    }

    private static String getValByAttributeTypeFromIssuerDN(String dn, String attributeType) {
        // Matches by substring, so the first comma-separated part that contains the attribute type
        // anywhere wins. A DN with no such part gives an empty string.
        for (String part : dn.split(",")) {
            if (!part.contains(attributeType)) continue;

            // Splitting on every "=" keeps only the text between the first and second one, so
            // "CN=a=b" gives "a".
            String[] keyValue = part.trim().split("=");

            if (keyValue[1] == null) continue;

            return keyValue[1].trim();

        }
        return "";
    }

}
