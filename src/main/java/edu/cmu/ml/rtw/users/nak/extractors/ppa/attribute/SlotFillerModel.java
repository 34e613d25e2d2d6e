/*
 * Declares an empty class with no fields or methods.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

public class SlotFillerModel{


}
