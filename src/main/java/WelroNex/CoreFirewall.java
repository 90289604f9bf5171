package WelroNex;

/**
 * The engine's firewall object; no setting of it is read anywhere yet.
 */
public class CoreFirewall implements java.io.Serializable {
}
