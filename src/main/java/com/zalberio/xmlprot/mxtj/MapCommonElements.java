package com.zalberio.xmlprot.mxtj;

import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * Builds the XML elements that layer descriptions share.
 */
public final class MapCommonElements {

  private MapCommonElements() {
  }

  /**
   * A Connection element naming the data provider's URL, with the user, password and
   * properties that are given (each may be null).
   */
  public static Element createConnection(String url, String user, String password, Properties properties) {
    Element connection = new Element("Connection");
    connection.addContent(new Element("URL").setText(url));
    if (user != null) {
      connection.addContent(new Element("User").setText(user));
    }
    if (password != null) {
      connection.addContent(new Element("Password").setText(password));
    }
    if (properties != null) {
      connection.addContent(createPropertySet(properties));
    }
    return connection;
  }

  /**
   * A Table element whose text is the table name, with an Alias attribute when one is given and
   * a ReadOnly attribute.
   */
  public static Element createTable(String name, String alias, boolean readOnly) {
    Element table = new Element("Table").setText(name);
    if (alias != null) {
      table.setAttribute("Alias", alias);
    }
    table.setAttribute("ReadOnly", String.valueOf(readOnly));
    return table;
  }

  /**
   * A PropertySet element with one Property element (Name and Value attributes) per property,
   * sorted by name.
   */
  public static Element createPropertySet(Properties properties) {
    Element set = new Element("PropertySet");
    for (Iterator it = new TreeSet(properties.stringPropertyNames()).iterator(); it.hasNext();) {
      String name = (String) it.next();
      Element property = new Element("Property");
      property.setAttribute("Name", name);
      property.setAttribute("Value", properties.getProperty(name));
      set.addContent(property);
    }
    return set;
  }
}
