/*
 * Iterates over multistatus resources while a separate thread parses the response body. The
 * constructor starts a Parser2QueueRunnable that puts each finished Resource into a BlockingQueue
 * and an EndOfStreamResource after them; hasNext takes from that queue, blocking until an element
 * arrives, and keeps a taken resource in buffer so repeated hasNext calls consume nothing more.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.EndOfStreamResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.util.BlockingQueue;

import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * enables a multi status response for asynchronous tasks
 */
public class MultistatusResponseResourceIterator implements Iterator{
	/**
	 * The queue used for thread-safe communication
	 */
	private BlockingQueue queue;
	
	/**
	 * Resource taken by hasNext but not yet returned by next; null otherwise.
	 */
	private Resource buffer;
	
	private Thread thread;
	
	private Session session;
	
	public MultistatusResponseResourceIterator(Path prefixForHrefAsOID, Session externalSession, InputStream responseBody) {
		   
		    session = externalSession;
			queue = new BlockingQueue();
			thread = new Thread(new Parser2QueueRunnable(prefixForHrefAsOID, session,queue, responseBody));
			thread.start();
	}
	
	public Object next() {
		if(hasNext()) {
			Resource temp = buffer;
			buffer = null;
			return temp;
		}
		throw new NoSuchElementException();
	}

	public boolean hasNext() {
        if(buffer == null) {
            try { 
                Object readedQueueObject = queue.take();
                if(! (readedQueueObject instanceof EndOfStreamResource)) {
                    buffer = (Resource) readedQueueObject;
                    return true;
                }
                else
                    return false;
            }
            catch (InterruptedException e) {
                // An interrupt while waiting ends the iteration as if the stream were over.
                return false;
            }
        }
        return true;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
