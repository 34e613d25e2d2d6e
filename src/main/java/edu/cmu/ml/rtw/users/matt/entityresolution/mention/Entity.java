package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

/**
 * An entity a mention can refer to (a KB concept or a Wikipedia page), with its category, which
 * may be null.  Entities are equal when their names are.
 */
public class Entity {
  private final String name;
  private final String category;

  public Entity(String name, String category) {
    this.name = name;
    this.category = category;
  }

  public String getName() {
    return name;
  }

  public String getCategory() {
    return category;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public int hashCode() {
    return (name == null) ? 0 : name.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    Entity other = (Entity) obj;
    return name == null ? other.name == null : name.equals(other.name);
  }
}
