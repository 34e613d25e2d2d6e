/*
 * Projects co-occurrence data from a gzipped all-pairs file onto chosen right singular vectors of
 * that data. makeContextAlphabetCountExamples builds the context alphabet from a
 * context-statistics file and counts the instances. reduceDataDimensionality uses both to fill an
 * instances-by-contexts matrix, factorizes it, keeps selected rows of V transposed in the shared
 * transform field and returns the projected data. writeTransformMatrix2Disk needs that field, so
 * it must run after reduceDataDimensionality, and writeTransformedAllPairs pairs each line of the
 * same all-pairs file with the returned row at the same position.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.PairComparator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.NotConvergedException;
import no.uib.cipr.matrix.SVD;
import no.uib.cipr.matrix.sparse.FlexCompRowMatrix;
import no.uib.cipr.matrix.sparse.SparseVector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Implements RepresentationTransform; reduceDataDimensionality is the overridden entry point, and
 * the writers read the transform it leaves behind.
 */
public class DensePrincipleComponents extends RepresentationTransform {

	/**
	 * Static, so the level set in the constructor and in main applies to every instance; DEBUG
	 * matrix dumps stay off unless the level is lowered after construction.
	 */
	protected static Logger log = Logger.getLogger( DensePrincipleComponents.class );
	/**
	 * Has k rows by one column per alphabet context; stays null until reduceDataDimensionality has
	 * run, which writeTransformMatrix2Disk checks.
	 */
	protected FlexCompRowMatrix transform;
	
	public DensePrincipleComponents() {
		log.setLevel( Level.INFO );
		transform = null;
	}

	/**
	 * Reduces the dimensionality of a data set.
	 * 
	 * @param k							The number of dimensions to reduce the data to.
	 * @param allPairs					Input is an all-pairs file.
	 * @param featAlph					The feature space alphabet containing all the features (contexts)
	 * 		to use.
	 * @param numInstances				The number of instances (all-pairs instances) in the
	 * 		the all-pairs input file.
	 * @return							Returns a matrix comprised of all the
	 * 		all-pair instances restricted to using the features in the feature alphabet,
	 * 		in the reduced number of dimensions.
	 */
	@Override
	public FlexCompRowMatrix reduceDataDimensionality(
			int k,
			String allPairs,
			Alphabet featAlph,
			int numInstances) {
		// featAlph is tested for null before its size is read, so the short-circuit avoids a
		// NullPointerException; every check runs before any file is opened.
		if (     k < 1
				|| numInstances < 1
				|| ( featAlph == null )
				|| ( featAlph.size() == 0 )
				|| ( allPairs == null )
				|| ( ! WSpace.fileExists( allPairs ) ) ) {
			String err = "[reduceDataDimensionality] Malformed paramaters. Cannot continue.";
			log.fatal( err );
			throw new IllegalArgumentException( err );
		}
		// Since the context matrix must have an index (column)
		// for each context in the alphabet.
		int numContexts = featAlph.size();
		
		// Reduced dimension size cannot be larger than the rank of the original.
		if ( numInstances < k ) {
			log.error(
				      "[reduceDataDimensionality] "
				    + "To many reduced dimensions, not enough examples!\n"
					+ "There are not enough examples " + "(" + numInstances + ") to "
					+ "support the given level of dimensions to reduce to (" + k + ").\n"
					+ "Reducing to only from " + featAlph.size() + " to " + numInstances + " dimensions."
					);
			// Example: 300 instances with k = 500 and 1000 contexts lowers k to 300.
			k = numInstances;
		}

		// Reduced dimension size cannot be larger than the rank of the original.
		if ( k > numContexts ) {
			log.error(
				      "[reduceDataDimensionality] "
				    + "To many reduced dimensions, not enough original dimensions!\n"
					+ "There are not enough original dimensions "
				    + "(" + numContexts + ") to "
					+ "support the given level of dimensions to reduce to ("
					+  k + ").\n"
					+ "Keeping same level of dimensionality reduction ("
					+ numContexts + ")."
					);
			// Example: 800 instances, k = 500 and 200 contexts keeps k at 500 through the first
			// check, then lowers it to 200; together the checks keep k no larger than the number
			// of singular values.
			k = numContexts;
		}
		

		// One row per instance and one column per alphabet index; a row whose contexts are all
		// outside the alphabet stays empty.
		FlexCompRowMatrix data = new FlexCompRowMatrix( numInstances, numContexts );
		log.info( "[reduceDataDimensionality] Made data matrix of size ("
				  + data.numRows() + " x " + data.numColumns() + "):\n" );
		log.info( "[reduceDataDimensionality] Adding all-pairs instances to data matrix..." );
		
		// Read in the all-pairs file line by line, and construct a row of features
		// from each of the instances (all-pair lines).
		BufferedReader br = IO.gzipReader( allPairs );
		// Placeholder so the error message has text if the very first read fails.
		String line = "<NULL>";
		String context = "<NULL>";
		int i;
		int rowIndex;
		String bits[];
		String cbits[];
		int contextIndex;
		double cocur;
		SparseVector sv;
		rowIndex = 0;
		try {
			while ( ( line = br.readLine() ) != null ) {
				// Field 0 is the entity and is skipped by the loop starting at 1; e.g. "a\tx -#-
				// 3.0\ty -#- 1" with x at index 4 and y absent puts only 3.0 in column 4.
				bits = line.split( "\\t" );
				sv = new SparseVector( numContexts );
				for ( i = 1; i < bits.length; i++ ) {
					cbits = bits[ i ].split( " -#- " );
					context = cbits[ 0 ];
					// Passing false looks the context up without adding it, and -1 marks contexts
					// dropped by the alphabet thresholds.
					contextIndex = featAlph.lookupIndex( context, false );
					if ( contextIndex != -1 ) {
						cocur = Double.parseDouble( cbits[ 1 ] );
						sv.set( contextIndex, cocur );
					}
				}
				// The row index is the line's position in the file; writeTransformedAllPairs
				// depends on this order.
				data.setRow( rowIndex, sv );
				rowIndex++;
			} // line
			
			br.close();
		} catch ( IOException e ) {
			String err = "[reduceDataDimensionality] "
							+ "Error when reading line: " + line + "\n"
							+  e.getMessage();
			log.fatal( err );
			e.printStackTrace();
			throw new RuntimeException( err );
		} finally {
			try {
				br.close();
			} catch ( IOException ce ) {
				log.error( "[reduceDataDimensionality] Error closing reader: " + ce.getMessage() );
			}
		}
		log.info( "[reduceDataDimensionality]...completed." );
		if ( log.isEnabledFor( Level.DEBUG ) ) {
			log.debug( "Data Matrix:" );
			MatOp.printMatrix( data );
		}

		//
		// Peform the Singular Value Decomposition.
		//
		log.info( "[reduceDataDimensionality] " + "Performing SVD decomposition....");
		SVD svd;
		try {
			// A convergence failure is rethrown as an unchecked exception, which ends the whole
			// reduction.
			svd = SVD.factorize( data );
		} catch (NotConvergedException e) {
			String err = "SVD will not converge on data matrix (" + data.numRows() + " x " + data.numColumns() + ")\n" + e.getMessage();
			log.fatal( err );
			e.printStackTrace();
			throw new RuntimeException( err );
		}
		log.info( "...done decomposing data matrix." );
		// Each row of Vt is one right singular vector over the context columns; its row index
		// matches its position in singVals.
		DenseMatrix singVecsT = svd.getVt();
		double[] singVals = svd.getS();
		MatOp.square( singVals );
		// Dropping the factorization reference lets the left singular vectors become unreachable
		// before the transform and reduced matrices are allocated.
		svd = null;
		System.gc();
		log.info( "[reduceDataDimensionality] right singular vectors: "
				    + "a (" + singVecsT.numRows() + " x " + singVecsT.numColumns() + ")"
				    + " matrix."
				    );
		if ( log.isEnabledFor( Level.DEBUG ) ) {
			log.debug( "[reduceDataDimensionality] Right Singular Vectors (transpose of matrix V):" );
			MatOp.printMatrix( singVecsT );
		}
		log.info( "[reduceDataDimensionality] " + "\t\tsingular values: "
				+ "there are " + singVals.length + " singular values." );
		if ( log.isEnabledFor( Level.DEBUG ) ) {
			log.debug( "[reduceDataDimensionality] Printing the square of the singular values:\n"
			   + WSpace.arrayToString( singVals ) );
		}
		
		//
		// Grab the k right singular vectors, and singular values.
		log.info( "[reduceDataDimensionality] Selecting the top " + k + " singular vectors; "
				         + "vectors with largest singular values first.");
		// Pairs each singular vector's index with its value and sorts them with the comparator
		// acting on the value side; the first k indices are the vectors kept.
		Comparator<Pair<Integer, Double>> rightComparator =
				new PairComparator<Integer, Double>( PairComparator.Side.NEGRIGHT );
		List<Pair<Integer, Double>> sortedSingVecsAndValues =
				new ArrayList<Pair<Integer, Double>>( singVals.length );
		for ( i = 0; i < singVals.length; i++ )
			sortedSingVecsAndValues.add( new Pair<Integer, Double>( i, singVals[ i ] ) );
		Collections.sort( sortedSingVecsAndValues, rightComparator );
		if ( log.isEnabledFor( Level.DEBUG ) ) {
			log.debug( "[reduceDataDimensionality] Sorted:" );
			log.debug( sortedSingVecsAndValues );
		}
		List<Integer> singularVectorsToSelect = new ArrayList<Integer>( k );
		for ( i = 0; i < k; i++ ) {
			singularVectorsToSelect.add( sortedSingVecsAndValues.get( i ).getLeft() );
		}
		
		//
		// Make the feature-space transformation matrix.
		log.info( "[reduceDataDimensionality] Making feature-space transformation matrix, T." );
		// Rows are singular vectors and columns are contexts, so multiplying by a data row gives
		// that instance's k coordinates.
		transform = new FlexCompRowMatrix( k, singVecsT.numColumns() );
		int ri, ci, columns;
	    columns = singVecsT.numColumns();
		// Each selected index is used as both the source row in Vt and the destination row in the
		// transform.
		for ( int ind : singularVectorsToSelect ) {
			ri = ind;
			for ( ci = 0; ci < columns; ci++ ) {
				transform.set( ri, ci, singVecsT.get( ri, ci ) );
			}
		}
		singVecsT = null;
		System.gc();
		if ( log.isEnabledFor( Level.DEBUG ) ) {
			log.debug( "[reduceDataDimensionality] Transform Matrix:" );
			MatOp.printMatrix( transform );
		}
	
		//
		// Transform the data according to the singular vectors (dimensionality reduction).
		log.info( "[reduceDataDimensionality] "
				+ "Transforming data from original feature space to reduced (transformed) feature space." );
		FlexCompRowMatrix reduced = new FlexCompRowMatrix( data.numRows(), k );
		// The transform has k rows, so this branch is taken only when k equals the instance count,
		// e.g. after the first clamp; both branches compute data times transform transposed.
		if ( transform.numRows() == data.numRows() ) {
			// If the dimensions are the same, do the transformation as
			// a single matrice multiplication.
			log.debug( "[reduceDataDimensionality] Same dimensions: matrix multiplication as transformation." );
			data.transBmult( transform, reduced );
		} else {
			// Otherwise do the naive thing, that is, iterate through the rows of the
			// original data matrice and transform the features accordingly, and set
			// this transformed vector into the reduced matrice.
			log.debug( "[reduceDataDimensionality] Different dimensions: multiple vector multiplications as transformation." );
			int rows = data.numRows();
			for ( ri = 0; ri < rows; ri++ ) {
				SparseVector transformedRow = new SparseVector( k );
				sv = data.getRow( ri );
				// A (k x contexts) transform times a context-length row yields the k reduced
				// values for that instance.
				transform.mult( sv, transformedRow );
				reduced.setRow( ri, transformedRow );
			}
		}
		data = null;
		if ( log.isEnabledFor( Level.DEBUG ) ) {
			log.debug( "[reduceDataDimensionality] " + "Reduced Data Matrix:" );
			MatOp.printMatrix( reduced );
		}
	
		// Shrinks the row storage before the matrix is returned.
		reduced.compact();
		return reduced;
	}

	/**
	 * Returns the alphabet of contexts that pass both thresholds together with the number of
	 * instances in the all-pairs file; main feeds both into reduceDataDimensionality.
	 */
	public static Pair<Alphabet, Integer> makeContextAlphabetCountExamples(
			  int fqThsh,
			  int uqThsh,
			  String allPairs,
			  String contextsPlus) {
		Alphabet featAlph = new Alphabet();
		int entNum = 0;
		
		BufferedReader br = IO.gzipReader( contextsPlus );
		String line;
		try {
			String[] bits;
			String context;
			int freq, uniq;
			while ( ( line = br.readLine() ) != null ) {
				// Each line holds a context, its frequency and its unique count, separated by
				// tabs.
				bits = line.split( "\\t" );
				context = bits[ 0 ];
				freq = Integer.parseInt( bits[ 1 ] );
				uniq = Integer.parseInt( bits[ 2 ] );
				// Both thresholds are strict: with fqThsh 15 and uqThsh 7, freq 16 and uniq 8 is
				// kept, but freq 15 is dropped.
				if ( uniq > uqThsh && freq > fqThsh ) {
					// Passing true adds an unseen context, so indices follow the order contexts
					// are accepted and a repeated context keeps its first index.
					featAlph.lookupIndex( context, true );
				}
			}
			br.close();
		} catch ( IOException e1 ) {
			String err = "Error reading contexts:\n\t" + contextsPlus + "\n"
					+ e1.getMessage();
			e1.printStackTrace();
			log.fatal( err );
			throw new RuntimeException( err );
		} finally {
			try {
				br.close();
			} catch ( IOException ce ) {
				log.error( "[makeContextAlphabetCountExamples] Error closing reader: " + ce.getMessage() );
			}
		}

		
		try {
			// This count sets the row count of the data matrix, so it must come from the same
			// all-pairs file that is later read.
			entNum = WSpace.countAllPairsInstances( allPairs );
		} catch ( IOException e ) {
			String err = "Encountred IOException when reading from:\n\t"
					   + allPairs
					   + e.getMessage();
			log.fatal( err );
			e.printStackTrace();
			throw new RuntimeException( err );
		}
		
		return new Pair<Alphabet, Integer>( featAlph, entNum );
	}


	public void writeTransformMatrix2Disk( String transformWriteLocation ) {
		// Only logs an error when no transform exists yet, so calling this before
		// reduceDataDimensionality writes nothing.
		if ( transform != null ) {
			log.info( "[writeTransformMatrix2Disk] Writing transform matrix T to disk @:\t"
					+ transformWriteLocation );
			MatOp.writeMatrix2Disk( transform, transformWriteLocation );
			log.info( "[writeTransformMatrix2Disk] Done writing." );
		} else {
			log.error( "[writeTransformMatrix2Disk] No transform matrix to write: "
					+ "have not yet called reduceDataDimensionality() !!" );
		}
	}
	
	/**
	 * Writes each instance as its entity followed by "column -#- value" fields for the reduced
	 * dimensions, the same layout as the input with dimension indices in place of context strings.
	 */
	public void writeTransformedAllPairs( String originalAllPairs,
											  String reducedAllPairsLoc,
											  FlexCompRowMatrix reduced ) {
		//
		// Read in the original all-pairs file line-by-line, but get the
		// transformed data from the transformed data matrix. They are all in order.
		//
		log.debug( "[writeTransformedAllPairs] Starting." );
		BufferedReader br;
		BufferedWriter bw;
		String line;
		String bits[];
		int ri;
		SparseVector sv;
		int [] indices;
		int ci;
		double val;
		String entity;
		br = IO.gzipReader( originalAllPairs );
		bw = IO.gzipWriter( reducedAllPairsLoc );
		ri = 0;
		int rows = reduced.numRows();
		int cols = reduced.numColumns();
		StringBuilder sb = new StringBuilder( cols );
		log.info( "[writeTransformedAllPairs]"
				+ "\n\tOriginal all-pairs (read):              " + originalAllPairs
				+ "\n"
				+ "\tReduced all-pairs location (write):     " + reducedAllPairsLoc
				+ "\n"
				+ "\tDimensions of reduced all-pairs matrix: " + rows + " x " + cols
				+ "\n"
				);
		try {
			while ( ( line = br.readLine() ) != null ) {
				bits = line.split( "\\t" );
				entity = bits[ 0 ];
				// Row ri lines up with the ri-th line only when originalAllPairs is the same file,
				// in the same order, that built the reduced matrix.
				sv = reduced.getRow( ri );
				indices = sv.getIndex();
				for ( int i = 0; i < indices.length; i++ ) {
					ci = indices[ i ];
					val = sv.get( ci );
					sb.append( "\t" );
					sb.append( ci );
					sb.append( " -#- " );
					sb.append( val );
				}
				// Instances with no stored reduced values are left out of the output, yet ri still
				// advances so later lines stay aligned; sb only fills when entries exist, so
				// resetting it here is enough.
				if ( indices.length != 0 ) {
					bw.write( entity );
					bw.write( sb.toString() );
					bw.write( "\n" );
					sb.setLength( 0 );
				}
				ri++;
			}
			br.close();
			bw.close();
		} catch ( IOException e ) {
			String err = "[writeTransformedAllPairs] IO error occured.\n"
					  + e.getMessage();
			log.fatal( err );
			e.printStackTrace();
			throw new RuntimeException( err );
		} finally {
			try {
				br.close();
			} catch ( IOException ce ) {
				log.error( "[writeTransformedAllPairs] Error closing reader: " + ce.getMessage() );
			}
			try {
				bw.close();
			} catch ( IOException ce ) {
				log.error( "[writeTransformedAllPairs] Error closing writer: " + ce.getMessage() );
			}
		}
		log.debug( "[writeTransformedAllPairs] Exiting." );
	}
	
	
	/**
	 * 
	 * @param args				k, fqThsh, uqThsh, folder
	 */
	public static void main( String args [] ) {
		// The start and exit banners use fatal so they pass the INFO threshold.
		log.setLevel( Level.INFO );
		{
			log.fatal("\n\n\t\tStarting...\n\n");
		}

		int k = 500;
		int fqThsh;
		int uqThsh;
		int num;
		String folder;
		
		// With exactly four arguments they are k, fqThsh, uqThsh and folder; any other count falls
		// back to the built-in defaults.
		if ( args.length == 4 ) {
			k  				= Integer.parseInt( args[ 0 ] );
			fqThsh    		= Integer.parseInt( args[ 1 ] );
			uqThsh    		= Integer.parseInt( args[ 2 ] );
			folder			= args[ 3 ];
		} else {
			k  				= 500;
			fqThsh    		= 15;
			uqThsh    		= 7;
			num     		= 500;
			folder			= "freebase_eval_" + num;
		}
	
		// Inputs are read from under WSpace.data(), and all three outputs go under WSpace.rtw().
		String allPairs     = WSpace.data()
									+ "cat/"
									+ folder
									+ "/"
									+ "cat_pairs_np-idx.txt.gz";
		String contextsPlus = WSpace.data()
								+ "cat/"
								+ folder
								+ "/"
								+ "cat_contexts_plus.txt.gz";
		String transformWriteLocation =
				  WSpace.rtw()
				+ "reduced_matrices/"
				+ "transform.txt.gz";

		DensePrincipleComponents rt =
				new DensePrincipleComponents();
		
		log.info( "Making context alphabet from:\n\t" + contextsPlus );
		Pair<Alphabet, Integer> p;
		Alphabet featAlph;
		int numFeatures, numInstances;
		p = DensePrincipleComponents.makeContextAlphabetCountExamples(
				  fqThsh,
				  uqThsh,
				  allPairs,
				  contextsPlus );
		featAlph = p.getLeft();
		numFeatures = featAlph.size();
		numInstances = p.getRight();

		log.info( "Added " + numFeatures + " contexts from " + numInstances
				+ " instances." );
		log.info( "Reducing from " + numFeatures + " to "
					+ k + " dimensions." );
		// Must precede both writers: it sets the transform field and yields the matrix they write.
		FlexCompRowMatrix reduced = rt.reduceDataDimensionality(
				k,
				allPairs,
				featAlph,
				numInstances );
		
		rt.writeTransformMatrix2Disk( transformWriteLocation );
		
		String reducedDataLocation =
				  WSpace.rtw()
				+ "reduced_matrices/"
				+ "data.txt.gz";
		log.info( "Writing transformed data to disk:\t" + reducedDataLocation );
		MatOp.writeMatrix2Disk( reduced, reducedDataLocation );
		
		String reducedAllPairs = WSpace.rtw()
								+ "reduced_matrices/"
								+ "cat_pairs_np-ridx.txt.gz";
		// Reads the same allPairs file used for the reduction, so output lines match the rows of
		// reduced.
		rt.writeTransformedAllPairs( allPairs, reducedAllPairs, reduced );
		
		{
			log.fatal( "\n\n\t\t...exiting." );
		}
	}
	
}
