package edu.cmu.ml.rtw.shell.classify;

import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import java.io.File;

/**
 * An abstract base class for shell classifiers.
 * 
 * Each shell classifier can handle one predicate.
 * 
 *
 */
public abstract class ShellClassifier {

   // TODO: change this so the top-level classifier (e.g., maxent) just
   // sets this string and Class.getSimpleName() is always used.
   protected String name; 
   
   /**
    * This stays null until setPredicate is called.
    */
   protected String predicate;
   
   /**
    * Instances passed to train and classify must use this same alphabet so that feature indices
    * agree.
    */
   protected Alphabet alphabet;   
   
   /**
    * Creates a shell classifier with the specified Alphabet (don't forget to reuse the alphabet in the training lists!)
    * @param alphabet
    */
   
   public ShellClassifier(Alphabet alphabet) {
      // Subclasses overwrite name. Otherwise it stays "generic".
      name = "generic";
      this.alphabet = alphabet;
   }

   /**
    * Returns a score for the possible positive of this instance. 
    * 
    * @param instance
    * @return
    */
   public abstract double classify(Instance instance);
   
   /**
    * Trains the classifier by iterating through the training instance list.
    * 
    * @param instanceList
    */
   public abstract void train(InstanceList instanceList);
   
   /**
    * Compacts or prunes features in the model. 
    * Implementation depends on the subclass model type.
    */
   public abstract void compact();
   
   /**
    * Writes out the learning rates for each training iteration.
    */
   public abstract void writeLearningRate();
   
   /**
    * Writes out the loss function values for each training iteration.
    */
   public abstract void writeLoss();

   
   /**
    * Returns a text summary about the status of the learned model.
    * Ideally, this method is in JSON form so other visualization modules can display it.
    * @return
    */
   public abstract String getModelSummary();

   /**
    * Returns a string which provides details about why this instance got its score.
    * 
    * 
    * @param instance
    * @return
    */
   public abstract String getProvenance(Instance instance);
   
   /**
    * Reads the model from the specified file.
    * @param modelFileName
    */
   public void readModelFromFile(String modelFileName) {
      // Only wraps the name in a File. Any parsing is done by the subclass.
      readModelFromFile(new File(modelFileName));
   }
   
   /**
    * Writes the model to the specified file.
    * @param modelFileName
    */
   public void writeModelToFile(String modelFileName) {
      // Only wraps the name in a File and delegates to the subclass.
      writeModelToFile(new File(modelFileName));
   }

   /**
    * Reads a model from the specified file.
    * @param modelFile
    */
   public void readModelFromFile(File modelFile) {
      // Passes null for iTopParams. How null is handled is left to the subclass.
      readModelFromFile(modelFile, null);
   }
   
   /**
    * Reads a model from the specified file. 
    * Only loads the features with the iTopParams indices to memory.
    * @param modelFile
    */
   public abstract void readModelFromFile(File modelFile, int[] iTopParams);

   /**
    * Writes a model to the specified file.
    * @param modelFile
    */
   public abstract void writeModelToFile(File modelFile);
   
   /**
    * Sets which predicate this shell classifier uses.
    *  
    * @param predicate
    */
   public void setPredicate(String predicate) {this.predicate = predicate;}
   
}
