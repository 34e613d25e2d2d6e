/*
 * Assigns each distinct string a dense integer id and keeps a reverse map, so that ids can be
 * turned back into strings. New strings are added only through GetIndex with addIfNotPresent set.
 * After StopGrowth such an add throws IllegalStateException, so all keys must be registered before
 * locking.
 */
package edu.cmu.ml.rtw.time.cots.infer;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectIntHashMap;

/**
 * Wrapper class to map strings to unique ids and vice-versa
 *
 */
public class Alphabet {
	
    private boolean _isAlphabetLocked = false;
  	TObjectIntHashMap _m = null;
  	TIntObjectHashMap _m_rev = null;
  	
  	public Alphabet(){
  		_m = new TObjectIntHashMap();
  		_m_rev = new TIntObjectHashMap();
  		_isAlphabetLocked = false;
  	}
  	
  	public int GetIndex(String key,boolean addIfNotPresent){
  		assert (!(_isAlphabetLocked && addIfNotPresent));	// shouldn't be both true
  		if(_m.containsKey(key) ==false && addIfNotPresent){
  			if(_isAlphabetLocked)
  				throw new IllegalStateException("Trying to modify locked alphabet with key: "+key);
  			
  			// Each new id is the current size, so the first key gets 0 and the second gets 1; ids
  			// stay contiguous because no method here removes keys.
  			int ct = _m.size();
  			_m.put(key, ct);
  			_m_rev.put(_m.get(key), key);
  		}
  		return _m.get(key);
  	}
  	
  	public boolean IsPresent(String key){
  		return _m.containsKey(key);
  	}
  	
  	public boolean IsPresent(int id){
  		return _m_rev.containsKey(id);
  	}
  	
  	public String GetKey(int idx){
  		return _m_rev.contains(idx)?(String)_m_rev.get(idx):null;
  	}
  	
  	public void StopGrowth(){
  		_isAlphabetLocked = true;
  	}
  	
  	public boolean IsLocked(){
  		return _isAlphabetLocked;
  	}
  	
  	public int GetSize(){
  		return _m.size();
  	}

};
