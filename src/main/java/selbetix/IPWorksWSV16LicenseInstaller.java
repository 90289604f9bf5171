package selbetix;

/**
 * Located by LicenseManager to find its class loader and the folder of the jar.
 */
public class IPWorksWSV16LicenseInstaller {
}
