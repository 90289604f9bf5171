/*
 * Describes Websocketproxy to JavaBeans tools: icons chosen by size, and property descriptors
 * naming each getter and setter. About and RuntimeLicense get their own property editors.
 * connectionBacklog, listening and useSSL are marked hidden, and connections has no setter, which
 * makes it read-only. A fresh descriptor array is built on every call.
 */
package selbetix;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class WebsocketproxyBeanInfo extends SimpleBeanInfo {
  /**
   * Every descriptor binds to this class, so each getter and setter name below must match a public
   * Websocketproxy method exactly, or the PropertyDescriptor constructor throws
   * IntrospectionException.
   */
  Class beanClass = Websocketproxy.class;

  /**
   * Mono requests get the same colour images as colour requests of the same size; any other icon
   * type returns null, meaning no icon.
   */
  public Image getIcon(int iconType) {
    switch (iconType) {
      case BeanInfo.ICON_COLOR_16x16:
        return loadImage("img/gif16c/websocketproxy.gif");
      case BeanInfo.ICON_COLOR_32x32:
        return loadImage("img/gif32c/websocketproxy.gif");
      case BeanInfo.ICON_MONO_16x16:
        return loadImage("img/gif16c/websocketproxy.gif");
      case BeanInfo.ICON_MONO_32x32:
        return loadImage("img/gif32c/websocketproxy.gif");
    }
    return null;
  }

  /**
   * If any descriptor fails, the IntrospectionException is printed and null is returned, which
   * tells the Introspector to fall back to reflection for the whole bean's properties.
   */
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // About needs a setter name here because a read/write property is required to attach an
      // editor; Websocketproxy.setAbout ignores the value.
      PropertyDescriptor About = new PropertyDescriptor("About", beanClass, "getAbout", "setAbout");
      About.setPropertyEditorClass(WebsocketproxyAboutPropertyEditor.class);

      // Its editor shows the machine key from LicenseManager rather than the value stored in the
      // bean.
      PropertyDescriptor RuntimeLicense = new PropertyDescriptor("RuntimeLicense", beanClass, "getRuntimeLicense", "setRuntimeLicense");
      RuntimeLicense.setPropertyEditorClass(WebsocketproxyRuntimeLicensePropertyEditor.class);

      // PropertyDescriptors
      PropertyDescriptor connectionBacklog = new PropertyDescriptor("connectionBacklog", beanClass, "getConnectionBacklog", "setConnectionBacklog");
      connectionBacklog.setShortDescription("The maximum number of pending connections maintained by the TCP/IP subsystem.");
      // Hidden properties remain usable from code but are meant to be left out of ordinary
      // property sheets.
      connectionBacklog.setHidden(true);
      // A null write-method name makes connections read-only for builders.
      PropertyDescriptor connections = new PropertyDescriptor("connections", beanClass, "getConnections", null);
      connections.setShortDescription("A collection of currently connected WebSocket clients.");
      PropertyDescriptor defaultForwardHost = new PropertyDescriptor("defaultForwardHost", beanClass, "getDefaultForwardHost", "setDefaultForwardHost");
      defaultForwardHost.setShortDescription("The default address of the host to which data will be forwarded.");
      PropertyDescriptor defaultForwardPort = new PropertyDescriptor("defaultForwardPort", beanClass, "getDefaultForwardPort", "setDefaultForwardPort");
      defaultForwardPort.setShortDescription("The default port of the host to which data will be forwarded.");
      PropertyDescriptor defaultTimeout = new PropertyDescriptor("defaultTimeout", beanClass, "getDefaultTimeout", "setDefaultTimeout");
      defaultTimeout.setShortDescription("An initial timeout value to be used by incoming connections.");
      PropertyDescriptor firewall = new PropertyDescriptor("firewall", beanClass, "getFirewall", "setFirewall");
      firewall.setShortDescription("A set of properties related to firewall access.");
      PropertyDescriptor listening = new PropertyDescriptor("listening", beanClass, "isListening", "setListening");
      listening.setShortDescription("If True, the component accepts incoming connections on LocalPort.");
      listening.setHidden(true);
      PropertyDescriptor localHost = new PropertyDescriptor("localHost", beanClass, "getLocalHost", "setLocalHost");
      localHost.setShortDescription("The name of the local host or user-assigned IP interface through which connections are initiated or accepted.");
      PropertyDescriptor localPort = new PropertyDescriptor("localPort", beanClass, "getLocalPort", "setLocalPort");
      localPort.setShortDescription("The TCP port in the local host where the component listens.");
      PropertyDescriptor SSLAuthenticateClients = new PropertyDescriptor("SSLAuthenticateClients", beanClass, "isSSLAuthenticateClients", "setSSLAuthenticateClients");
      SSLAuthenticateClients.setShortDescription("If true, the server asks the client(s) for a certificate.");
      PropertyDescriptor SSLCert = new PropertyDescriptor("SSLCert", beanClass, "getSSLCert", "setSSLCert");
      SSLCert.setShortDescription("The certificate to be used during SSL negotiation.");
      PropertyDescriptor useSSL = new PropertyDescriptor("useSSL", beanClass, "isUseSSL", "setUseSSL");
      useSSL.setShortDescription("Determines if SSL is negotiated with incoming connections.");
      useSSL.setHidden(true);
      
      // All fourteen descriptors are returned, with the two editor-backed ones last.
      return new PropertyDescriptor[] { connectionBacklog, connections, defaultForwardHost, defaultForwardPort, defaultTimeout, firewall, listening, localHost, localPort, SSLAuthenticateClients, SSLCert, useSSL, About, RuntimeLicense };
    } catch (IntrospectionException e) {
      e.printStackTrace();
      return null;
    }
  }
}
