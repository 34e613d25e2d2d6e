/*
 * A graph vertex that holds only a name; FactGraph keeps one per distinct name.
 */
package edu.cmu.ml.rtw.time.cots.data;

public class Entity {
	public String name;
	
	public Entity (String entName) {
		this.name = entName;
	}
}
