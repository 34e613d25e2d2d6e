package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;

import java.io.BufferedWriter;
import java.io.IOException;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Matrix;
import no.uib.cipr.matrix.Vector;
import no.uib.cipr.matrix.sparse.FlexCompRowMatrix;
import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * Matrix / vector operations, complementing those in
 * {@link edu.cmu.ml.rtw.users.mwgreave.util.WSpace}.
 *
 */
public class MatOp {
  /**
   * Writes a matrix to gzipped disk.
   * It reuses the StringBuilder and writes one row of the matrix at a time.
   * @param m - to write to disk, assumes each matrix entry uses exactly one line
   * @param loc - of file
   */
  public static void writeMatrix2Disk(FlexCompRowMatrix m, String loc) {
    // Each stored entry becomes one line "row TAB col TAB value". For example, entry (2,5)=0.5 is
    // written as "2\t5\t0.5".
    BufferedWriter bw = IO.gzipWriter(loc);
        
    // The capacity is only a starting size; the builder grows as rows are appended.
    StringBuilder sb = new StringBuilder(m.numColumns());
    int rows = m.numRows();
    for (int ri = 0; ri < rows; ri++) {
      SparseVector row = m.getRow(ri);
      // Only stored entries are written, so a row with no entries adds no lines.
      int[] indices = row.getIndex();
      
      // Write all of the cols in that row that contain values
      for (int i = 0; i < indices.length; i++) {
        int ci = indices[i];
        double val = row.get(ci);
        sb.append(ri); sb.append("\t"); sb.append(ci); sb.append("\t"); sb.append(val); sb.append("\n");
      }
      
      // Write the line, reset the buffer
      try {
        bw.write(sb.toString());
      } catch(IOException e) {
        String err = "[WSpace.writeMatrix2Disk] Failed writing matrix to:\n" +
                     loc + "\n." +
                     "Died when attempting to write row " + ri + "\n\n" +
                     e.getMessage();
        System.err.println(err);
        e.printStackTrace();
        throw new RuntimeException(err);
      }
      // The buffer is cleared after each row so that earlier rows are not written again.
      sb.setLength(0);
    }

    // Flush and finish the gzip stream
    try {
      // Closing finishes the gzip stream; a file that is never closed is left incomplete.
      bw.close();
    } catch(IOException e) {
      String err = "[WSpace.writeMatrix2Disk] Failed closing matrix file:\n" +
                   loc + "\n\n" + e.getMessage();
      System.err.println(err);
      e.printStackTrace();
      throw new RuntimeException(err);
    }
  }
  
  /** Returns a string version of a vector
   */
  public static String vectorToString(Vector v) {
    int size = v.size();
    StringBuilder sb = new StringBuilder(size);
    sb.append("< ");
    for (int i=0; i<size; i++) {
      // Every entry is followed by ", ", including the last. For example, [1,2] becomes "< 1.0,
      // 2.0, > ".
      sb.append(v.get(i)+", ");
    }
    sb.append("> ");
    return sb.toString();
  }
  
  /**
   * Square each entry in a double array in place
   * @param s
   */
  public static void square(double[] s) {
    for (int i=0; i<s.length; i++) {
      // This mutates the caller's array rather than returning a copy.
      s[i] *= s[i];
    }
  }
  
  /**
   * Print a matrix to stdout
   * @param m
   */
  public static void printMatrix(Matrix m) {
    int rows = m.numRows();
    
    int cols = m.numColumns();
    // One buffer is reused for every row and fully overwritten before each print.
    double[] row = new double[cols];
    
    for (int ri=0; ri<rows; ri++) {
      for (int ci=0; ci<cols; ci++) {
        row[ci] = m.get(ri, ci);
      }
      System.out.println(WSpace.arrayToString(row));
    }
  }
  
  /**
   * Return an Nx1 Matrix that contains column col from m.
   */
  public static DenseMatrix getColumnMat(DenseMatrix m, int col) {
    int numRows = m.numRows();
    DenseMatrix v = new DenseMatrix(numRows, 1);
    for (int i=0; i<numRows; i++) {
      // The result is a copy, so later changes to m do not affect it. col must be below
      // numColumns.
      v.set(i, 0, m.get(i, col));
    }
    return v;
  }
  
  /**
   * Return a Vector with one entry per row of m that contains
   * column col from m.
   */
  public static DenseVector getColumnVec(DenseMatrix m, int col) {
    int numRows = m.numRows();
    DenseVector v = new DenseVector(numRows);
    for (int i=0; i<numRows; i++) {
      v.set(i, m.get(i, col));
    }
    return v;
  }
  
  /**
   * Return an 1xM matrix that contains row row from m
   */
  public static DenseMatrix getRow(DenseMatrix m, int row) {
    int numCols = m.numColumns();
    DenseMatrix v = new DenseMatrix(1, numCols);
    for (int i=0; i<numCols; i++) {
      v.set(0, i, m.get(row, i));
    }
    return v;
  }
  
  /**
   * Return an M-sized Vector with row row from m
   */
  public static DenseVector getRowVec(DenseMatrix m, int row) {
    int numCols = m.numColumns();
    DenseVector v = new DenseVector(numCols);
    for (int i=0; i<numCols; i++) {
      v.set(i, m.get(row, i));
    }
    return v;
  }
}
