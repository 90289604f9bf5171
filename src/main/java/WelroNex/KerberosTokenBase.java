package WelroNex;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

import sun.security.krb5.Config;

/**
 * Kerberos token producer.
 */
abstract class KerberosTokenBase {

	/**
	 * The OIDs are built once for all instances. If the Oid constructor throws GSSException they
	 * stay null, and both getters then return null.
	 */
	static private Oid spnegoOid = null;

	static private Oid krb5Oid = null;

	static {
		try {
		    spnegoOid = new Oid("1.3.6.1.5.5.2"); //$NON-NLS-1$
		    krb5Oid = new Oid("1.2.840.113554.1.2.2"); //$NON-NLS-1$
		}
		catch (GSSException ignored) {}
	}

	/**
	 * Gets the SPNEGO OID.
	 *
	 * @return the SPNEGO OID.
	 */
	public Oid getSpnegoOid() {
		return spnegoOid;
	}

	/**
	 * Gets the KRB5 OID.
	 *
	 * @return the KRB5 OID.
	 */
	public Oid getKrb5Oid() {
		return krb5Oid;
	}

	/**
	 * Gets the next token to be sent (override in subclass).
	 *
	 * @param token the token received to process.
	 * @return the token to send.
	 */
	public abstract byte[] nextToken(byte[] token);

	/**
	 * Gets the message to MIC and send.
	 * @return the message to send (override in subclass).
	 */
	public byte[] getMessage() {
		return null;
	}

	/**
	 * Sets the message MIC.
	 * @param mic the MIC.
	 */
	public void setMic(byte[] mic) {}

	/**
	 * Called when a source name has been derived.
	 *
	 * @param sourceName the source name.
	 */
	public void onSourceName(String sourceName) {}

	/**
	 * Logs string with the error messages (override in subclass).
	 *
	 * @param message the message to log.
	 */
	public abstract void log(String message);

	/**
	 * Gets Kerberos authentication token.
	 *
	 * @param tokenBase the callbacks that exchange tokens and receive log messages.
	 * @param name the user name.
	 * @param domain the domain.
	 * @param password the password.
	 * @param spn the destination SPN.
	 * @param options the login module options, as "key=value" pairs separated by ';'.
	 * @param realm the realm.
	 * @param kdc the KDC.
	 * @param autoSet whether to derive realm and KDC when no Kerberos configuration is available.
	 */
	public static void getKerberosToken(KerberosTokenBase tokenBase, String name, String domain, String password, String spn, String options, String realm, String kdc, boolean autoSet) {
	    StringBuffer sb = new StringBuffer();
	    String oldRealm = null;
	    String oldKdc = null;
	    boolean setRealm = false;
	    boolean setKdc = false;
	    sb.append("Starting get Kerberos authentication token.").append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
	    sb.append("Parameters:").append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
	    sb.append("\tname=\"").append(name).append("\", domain=\"").append(domain).append("\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	    sb.append(", password=\"").append(password == null ? null : "***").append("\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    sb.append(", spn=\"").append(spn).append("\", options=\"").append(options).append("\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	    sb.append(", realm=\"").append(realm).append("\", kdc=\"").append(kdc).append("\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	    sb.append(", autoSet=\"").append(autoSet).append("\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    tokenBase.log(sb.toString());
		// Saves the JVM-wide realm and KDC properties before they may be overwritten, so the
		// finally block can put them back.
		oldRealm = System.getProperty("java.security.krb5.realm"); //$NON-NLS-1$
		oldKdc = System.getProperty("java.security.krb5.kdc"); //$NON-NLS-1$
	    try {
    			final String userName = KerberosTokenBase.toUserPrincipal(name);
    			tokenBase.log("UserName: " + userName); //$NON-NLS-1$
    			final HashMap props = new HashMap();
    			// Options such as "debug=true;useTicketCache=false" become login module option
    			// entries. Items that split into fewer than two parts are skipped.
    			String[] options0 = StringUtils.split(options, ";", true, false); //$NON-NLS-1$
    			String[] option;
    			for (int i = 0; i < options0.length; i++) {
    				option = StringUtils.split(options0[i], "=", true, false); //$NON-NLS-1$
    				if (option.length >= 2) {
    					props.put(option[0], option[1]);
    				}
    			}
    			try {
    				// Probes for an existing Kerberos configuration. Any Throwable here, not only
    				// an exception, is taken to mean none is usable.
    				Config cfg = Config.getInstance();
	    		    tokenBase.log("Realm(config): " + cfg.getDefaultRealm()); //$NON-NLS-1$
	    			tokenBase.log("KDC(config): " + cfg.getKDCList(cfg.getDefaultRealm())); //$NON-NLS-1$
                } catch (Throwable t1) {
                    // No usable Kerberos configuration: derive realm and KDC if allowed
                    if (autoSet) {
                        if (StringUtils.isEmpty(realm)) {
                            if (StringUtils.isEmpty(domain)) {
                                int pos = StringUtils.isEmpty(userName) ? -1 : userName.lastIndexOf("@"); //$NON-NLS-1$
                                if (pos >= 0) {
                                    realm = userName.substring(pos + 1);
                                }
                            } else {
                                realm = domain;
                            }
                        }
                        // An empty KDC is taken from the SPN: "HTTP/web.example.com" gives
                        // "web.example.com". Without a '/', the text after the last '@' is used.
                        if (StringUtils.isEmpty(kdc)) {
            			    int pos = spn.lastIndexOf("/"); //$NON-NLS-1$
            			    if (pos < 0) {
            				    pos = spn.lastIndexOf("@"); //$NON-NLS-1$
            			    }
            			    if (pos >= 0) {
            				    kdc = spn.substring(pos + 1);
            			    }
                        }
                    }
                }
            // Explicit or derived values override the system properties only for this call. The
            // set flags make the finally block restore only what was changed here.
            if (!StringUtils.isEmpty(realm)) {
                setRealm = true;
    			System.setProperty("java.security.krb5.realm", realm); //$NON-NLS-1$
        		tokenBase.log("Realm: " + realm); //$NON-NLS-1$
            }
            if (!StringUtils.isEmpty(kdc)) {
                setKdc = true;
    			System.setProperty("java.security.krb5.kdc", kdc); //$NON-NLS-1$
        		tokenBase.log("KDC: " + kdc); //$NON-NLS-1$
            }
    		if (sb != null) {
    			sb.append("Starting login.").append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
    		}
    		// The inline Configuration ignores the requested name and always answers with
    		// Krb5LoginModule as REQUIRED, using the parsed options, so no JAAS file is needed.
    		final LoginContext loginContext = new LoginContext(KerberosLoginContext.class.getName(), null, new CallbackHandler() {
				// Handle user interaction
				public void handle(Callback[] callbacks) throws IOException,
						UnsupportedCallbackException {
					for (int i = 0; i < callbacks.length; ++i) {
						// The name callback is left unanswered when the user name is empty.
						if (callbacks[i] instanceof NameCallback && !StringUtils.isEmpty(userName)) {
							((NameCallback) callbacks[i]).setName(userName);
						} else if (callbacks[i] instanceof PasswordCallback) {
							((PasswordCallback) callbacks[i])
									.setPassword(password.toCharArray());
						}
					}
				}
			}, new Configuration() {
				// Login configuration
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
					AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, props);
					return new AppConfigurationEntry[]{entry};
				}
				@Override
				public void refresh() {
				}
			});
			loginContext.login();
			final Subject subject = loginContext.getSubject();
    		tokenBase.log("Finished login."); //$NON-NLS-1$
    		
    		tokenBase.log("Starting get security context."); //$NON-NLS-1$
    		// Host-based service names need "service@host", so "HTTP/web" is logged and used as
    		// "HTTP@web".
    		tokenBase.log("SPN: " + KerberosTokenBase.toServicePrincipal(spn)); //$NON-NLS-1$
			final GSSManager manager = GSSManager.getInstance();
			// The target name is created for the SPNEGO mechanism, while the context itself is
			// created for Kerberos 5.
			final GSSContext gssContext = manager.createContext(
				manager.createName(KerberosTokenBase.toServicePrincipal(spn), GSSName.NT_HOSTBASED_SERVICE, tokenBase.getSpnegoOid()), tokenBase.getKrb5Oid(), 
				null, GSSContext.DEFAULT_LIFETIME);
			try { 
				// Establishment runs as the logged-in subject, so GSS uses the Kerberos
				// credentials obtained by the login above.
				Subject.doAs(subject, new PrivilegedAction<byte[]>() {

					public byte[] run() {
					    return authenticate();
					}

					public byte[] authenticate() {
						byte[] outToken = null;
			            try {
		                    // Request mutual authentication
		                    gssContext.requestMutualAuth(true);
		                    // Request confidentiality
		                    gssContext.requestConf(true);
		                    // Request integrity
		                    gssContext.requestInteg(true);
				    		// Request replay detection
		                    gssContext.requestReplayDet(true);
				    		// Request sequence detection
		                    gssContext.requestSequenceDet(true);
			            	// Establish context
				            byte[] inToken = new byte[0];
				            // The exchange starts with an empty input token. It stops once the
				            // context is established or the subclass returns null as the next peer
				            // token.
				            while ((inToken != null) && !gssContext.isEstablished()) {
				    			outToken = gssContext.initSecContext(inToken, 0, inToken
				    					.length);
				    			inToken = tokenBase.nextToken(outToken);
				            }
				            // A MIC over the subclass message is produced only on an established
				            // context. MessageProp QOP 0 requests the default protection.
				            if (gssContext.isEstablished()) {
				    			tokenBase.onSourceName(gssContext.getSrcName().toString());
								outToken = tokenBase.getMessage();
								if (outToken != null) {
									outToken = gssContext.getMIC(outToken, 0,
											outToken.length, new MessageProp(
													0, true));
									tokenBase.setMic(outToken);
								}
				            }
			            } catch (GSSException e) {
			            	// Ends the call as every other failure does: logged and thrown as AuthException.
			            	throw new AuthException(e, 0, e.getMessage());
			            }
						return null;
					}
				});
			} finally {
				// The context is released even when the exchange throws.
				gssContext.dispose();
			}
    		tokenBase.log("Finished get security context."); //$NON-NLS-1$
		}
		catch (Throwable t) {
    		// Every failure, including errors, is logged and rethrown as AuthException.
    		tokenBase.log("ERROR: " + t.getMessage()); //$NON-NLS-1$
			throw new AuthException(t, 0, "Cannot get Kerberos authentication token."); //$NON-NLS-1$
		}
		finally {
			tokenBase.log("Finished get Kerberos authentication token."); //$NON-NLS-1$
			// Restores the earlier value, or clears the property when none existed before this
			// call.
			if (setRealm) {
				if (oldRealm != null) {
					System.setProperty("java.security.krb5.realm", oldRealm); //$NON-NLS-1$
				} else {
					System.clearProperty("java.security.krb5.realm"); //$NON-NLS-1$
				}
			}
			if (setKdc) {
				if (oldKdc != null) {
					System.setProperty("java.security.krb5.kdc", oldKdc); //$NON-NLS-1$
				} else {
					System.clearProperty("java.security.krb5.kdc"); //$NON-NLS-1$
				}
			}
		}
	}

	private static String toServicePrincipal(final String name) {
	    if (StringUtils.isEmpty(name)) {
	        return name;
	    }
	    if (!name.contains("@") && name.contains("/")) {
	        return name.replace('/', '@');
	    }
	    return name;
	}

	private static String toUserPrincipal(final String name) {
	    if (StringUtils.isEmpty(name)) {
	        return name;
	    }
	    if (!name.contains("@") && name.contains("/")) {
	        final int slashPos = name.indexOf("/");
	        String realm = name.substring(0, slashPos);
	        String user = name.substring(slashPos + 1);
	        if (!realm.contains(".")) {// bare domain name: append a default suffix
	            realm += ".COM";
	        }
	        return user + "@" + realm;
	    }
	    return name;
	}

}
