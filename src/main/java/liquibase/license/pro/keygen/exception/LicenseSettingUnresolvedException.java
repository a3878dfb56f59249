package liquibase.license.pro.keygen.exception;

import liquibase.exception.LiquibaseUncheckedBusinessException;

/**
 * A licence setting whose value cannot be resolved (LB-LIC-0029, 0031); code and message come from {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class LicenseSettingUnresolvedException extends LiquibaseUncheckedBusinessException {

    public LicenseSettingUnresolvedException() {
        super();
    }
}
