/*
 * Holds one evaluation summary: a message, a list of per-label Metric objects and four confusion
 * counts from which precision, recall, F1 and accuracy are derived; the first constructor instead
 * takes the four scores directly. Instances are saved and reloaded whole with Java object
 * serialization, and both file operations report failures on standard error instead of throwing.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class MetaMetric implements Serializable{
	/**
	 * 
	 */
	private static final long serialVersionUID = 1L;

	// Instance fields
	public String message;	//Message associated with this metric
	public List<Metric> metrics;
	public int[] counts;	//Counts pertaining to the context of this metric: TP, FP, TN, FN 
	public double precision;
	public double recall;
	public double fscore;
	public double accuracy;

	// Constructor from already computed scores.
	public MetaMetric(double p, double r, double f1, double a)
	{		
		precision = p;
		recall = r;
		fscore = f1;
		accuracy = a;
		
		// for consistency
		counts = null;

		// Message, metrics and counts stay null here, so only the four score fields hold data;
		// countsBasedScores still works because it reads just those doubles.
		message = null;
		metrics = null;
	}

	public MetaMetric(String message,List<Metric> metrics, int[] counts)
	{
		if( message== null )
			throw new IllegalArgumentException("Cannot have null message.");
		
		// A null or empty metrics list only prints a warning and is stored as given, while a null
		// message or a counts array not of length four is rejected.
		if( metrics== null || metrics.size()==0 )
			System.err.println("WARNING: null or empty metrics list.");

		// for counts-related properties &| computations.
		if( counts==null || counts.length!=4 )
			throw new IllegalArgumentException("Incorrect counts.");

		this.message=message;
		this.metrics=metrics;
		this.counts = counts;

		// compute precision, recall, f-score, accuracy
		precision = ((double)counts[0])/((double)(counts[0]+counts[1]));
		recall = ((double)counts[0])/((double)(counts[0]+counts[3]));
		fscore = 2.*( precision*recall )/( precision+recall );
		accuracy = ((double)(counts[0]+counts[2]))/((double)(counts[0]+counts[1]+counts[2]+counts[3]));
	}

	public String countsBasedScores()
	{
		return "\tPrecision:\t" + precision +
				   "\n\tRecall:\t" + recall +
				   "\n\tF1-Score:\t" + fscore +
				   "\n\tAccuracy:\t" + accuracy;
	}

	/**
	 * The whole object graph is written, including the metrics list and counts array; an
	 * IOException is printed and swallowed, so the caller gets no signal that the file was not
	 * written.
	 */
	public void serialize(String filename)
	{
		try( FileOutputStream fos= new FileOutputStream( filename );
			ObjectOutputStream oos= new ObjectOutputStream( fos ) ){
			oos.writeObject( this );
		}
		catch( IOException ioe ) {
			System.err.println("serialization failed; filename = " + filename);
			ioe.printStackTrace();
		}
	}

	// static method
	public static MetaMetric deserialize(String filename)
	{
		// Stays null when either exception is caught, so callers of deserialize must check for
		// null.
		MetaMetric mm = null;

		try( FileInputStream fis= new FileInputStream( filename );
			ObjectInputStream ois= new ObjectInputStream( fis ) ){
			mm = (MetaMetric) ois.readObject();
		}
		catch( IOException ioe ) {
			System.err.println("[IOException] deserialization failed; filename = " + filename);
			ioe.printStackTrace();
		}
		catch( ClassNotFoundException e) {
			System.err.println("[ClassNotFoundException] deserialization failed; filename = " + filename);
			e.printStackTrace();
		}
		
		return mm;
	}
}
