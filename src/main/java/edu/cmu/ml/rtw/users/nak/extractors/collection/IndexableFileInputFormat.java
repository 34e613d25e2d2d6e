package edu.cmu.ml.rtw.users.nak.extractors.collection;

import org.apache.hadoop.mapred.FileInputFormat;

/**
 * Version of hadoop's FileInputFormat for reading collections of Indexable documents.
 */
public abstract class IndexableFileInputFormat<K, V extends Indexable> 
extends FileInputFormat<K, V> {

}
