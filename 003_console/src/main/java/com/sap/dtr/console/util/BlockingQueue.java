/*
 * A one-slot buffer that hands objects between threads: put waits while the slot is full, take
 * waits while it is empty, and each wakes all waiting threads after changing it. The main method
 * reads console lines and starts a new reader or writer thread for each command, so the blocking
 * can be watched until a line starting with "x" is entered.
 */
package com.sap.dtr.console.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

public class BlockingQueue 
{
	/**
	 * The fill state lives in this flag rather than in a null test, so put(null) still counts as a
	 * filled slot.
	 */
	private boolean bufferFilled = false;
	private Object buffer = null;	
	public synchronized void put (Object res) throws InterruptedException
	{
		synchronized (this)	{
			// A loop rather than a single test, because notifyAll also wakes other writers and
			// only one of them may fill the slot.
			while (this.bufferFilled)
				wait();
			this.buffer = res;
			bufferFilled = true;
			// Wakes threads waiting in take, and any waiting writers, which then recheck the flag
			// and wait again.
			notifyAll();
		}
	}
	
	public Object take () throws InterruptedException
	{
		synchronized (this) {
			while (!this.bufferFilled)
				wait();
			// The buffer field is not cleared here, so the old object stays referenced until the
			// next put.
			this.bufferFilled = false;
			Object res = this.buffer;
			notifyAll();
			return res;
		}
	}
	
	public static void main(String[] args) throws IOException 
	{
		final BlockingQueue queue = new BlockingQueue ();
		
		BufferedReader in = new BufferedReader (new InputStreamReader (System.in));
		String line;
		do  {
			System.out.println ( MessageFormat.format (Messages.getString ("BlockingQueue.ReadWriteExit"), "r", "w", "x")) ; //$NON-NLS-1$
			
			line =  in.readLine();
			
			// For example, "R" lowercases to "r" and starts a reader thread, while a line starting
			// with neither "r" nor "w" starts no thread.
			if (line.toLowerCase (Locale.ENGLISH).startsWith("r")) //$NON-NLS-1$
			{
				new Thread ()
				{
					public void run ()
					{
						System.out.println (MessageFormat.format (Messages.getString ("BlockingQueue.TryingToReadQueue"), Thread.currentThread().getName())); //$NON-NLS-1$
						Object res;
						try {
							// Blocks this thread until a writer thread fills the slot.
							res = queue.take ();
							System.out.println ( MessageFormat.format (Messages.getString ("BlockingQueue.ReadObject"), res.toString(), Thread.currentThread().getName())); //$NON-NLS-1$
						} catch (InterruptedException e)  {
							e.printStackTrace ();
						}
					}
				}.start();
			}
			else
			{
			if (line.toLowerCase (Locale.ENGLISH).startsWith("w")) //$NON-NLS-1$
			{
				new Thread ()
				{
					public void run ()
					{
						// The current date is the object this thread writes.
						Object res = new Date ();
						System.out.println (MessageFormat.format (Messages.getString ("BlockingQueue.TryingToWrite"), res, Thread.currentThread().getName())); //$NON-NLS-1$
						try {
							queue.put (res);
							System.out.println (MessageFormat.format (Messages.getString ("BlockingQueue.WroteToQueue"), Thread.currentThread().getName())); //$NON-NLS-1$
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			}
		}  while (!line.toLowerCase (Locale.ENGLISH).startsWith("x"));  //$NON-NLS-1$
		
	}
	
}
