package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

/**
 * Creates entities
 */
public interface EntityFactory {

	/**
	 * Creates an Entity from the given String representation
	 */
	public Entity createEntity(String str);
}
