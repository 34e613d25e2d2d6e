/*
 * Normalizes an entity name by removing enclosing double quotes, the Wikipedia article URL prefix
 * and "_COMMA" markers, then lowercasing it. The category is looked up in the supplied map under
 * that lowercased name and is lowercased as well; a name missing from the map gets a null
 * category.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import java.util.Map;

public class WikipediaEntityFactory implements EntityFactory {
  private Map<String, String> categories;
public WikipediaEntityFactory(Map<String, String> c) {
  categories = c;
}
  public Entity createEntity(String name) {
    if (name.startsWith("\"") && name.endsWith("\"")) {
      name = name.substring(1, name.length() - 1);
    }
    name = name.replace("http://en.wikipedia.org/wiki/", "");
    name = name.replace("_COMMA", ",");
    name = name.toLowerCase();
    String category = categories.get(name);
    if (category == null) return new Entity(new String(name), category);
    category = category.toLowerCase();
    return new Entity(new String(name), category);
  }
}
