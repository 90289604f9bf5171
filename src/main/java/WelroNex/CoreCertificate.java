package WelroNex;

public class CoreCertificate {
}
