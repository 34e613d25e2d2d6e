/*
 * Four example kinds: POS, NEG, ANEG and NONE.
 */
package edu.cmu.ml.rtw.shell;

enum ExampleType
{
	POS,
	NEG,
	ANEG,
	NONE
}
