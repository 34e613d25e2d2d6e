package edu.cmu.ml.rtw.shell;

//Keeps track of which list a particular prediction came from.
//gpos = gold positive examples.
//gneg = gold negative examples.
enum FoundIn
{
	POS,
	NEG,
	GPOS,
	GNEG,
	/**
	 * A Prediction made with the no-argument constructor starts with this value.
	 */
	NONE
}
