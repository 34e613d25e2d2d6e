/*
 * Builds an entity whose category is its name before the last colon, so "x:y:z" gives "x:y".
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

public class NellEntityFactory implements EntityFactory {
  public Entity createEntity(String name) {
    // A name with no colon makes lastIndexOf return -1, and substring then throws.
    String category = name.substring(0, name.lastIndexOf(':'));
    return new Entity(name, category);
  }
}
