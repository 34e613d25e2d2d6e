/*
 * Holds URL strings in first-in, first-out order for the threads library's Queue interface; push
 * always accepts and pop returns null when empty.
 */
package edu.cmu.ml.rtw.web;

import ie.moguntia.threads.Queue;

import java.util.LinkedList;

public class URLQueue implements Queue 
{

    LinkedList<String> queue = new LinkedList<>();

    public int getQueueSize()
    {
        return queue.size();
    }

    public synchronized Object pop()
    {
        if (queue.size()==0) {
            return (null);
        }
        String s = queue.removeFirst();
        return (s);
    }

    public synchronized boolean push(Object url)
    {
        // The cast throws ClassCastException for anything that is not a String.
        String s = (String) url;
        queue.addLast(s);
        return true;
    }

    public synchronized void clear() 
    {
    	queue.clear();
    }
    
    
}
