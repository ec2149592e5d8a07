package com.miberio.magri.bsu.common;

/**
 * Thread group that SubUnsubScheduler puts each job thread in.
 */
public class ThreadGrouper extends ThreadGroup {

	public ThreadGrouper(String name) {
		super(name);
	}

}
