/*
 * Lazily created singleton holding one fixed-size thread pool. Its size is read from
 * JP_MAX_THREADS once, at class load. Worker threads are named JEP-J1, JEP-J2 and so on.
 */
package com.miberio.magri.bsu.executors;

import com.agiserver.helper.common.ConfigurationLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class Executor {
	
	private static final Logger logger = Logger.getLogger(Executor.class);
	private static Executor instance;
	private ExecutorService executorService;
	/**
	 * Read during class initialization. A missing or non-numeric value makes Integer.valueOf
	 * throw, so the class fails to initialize.
	 */
	private static Integer threadPool = Integer.valueOf(ConfigurationLoader.getProperty("JP_MAX_THREADS"));
	
	private Executor() {
		logger.info("Executor Service Init");
		executorService = Executors.newFixedThreadPool(threadPool, new ExecThreadFactory("JEP"));
	}
	
	public static Executor getInstance() {
		if(instance == null) {
			instance = new Executor();
		}
		return instance;
	}
	
	public ExecutorService getExecutorService() {
		return executorService;
	}
	/**
	 * Replaces the reference only; the previous service is neither shut down nor drained.
	 */
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}
	public static Integer getThreadPool() {
		return threadPool;
	}
	
	private class ExecThreadFactory implements ThreadFactory {
		
		private final String name;
		/**
		 * Starts at 1 and is shared by every thread this factory makes, so names stay unique
		 * within the pool.
		 */
		private final AtomicInteger integer = new AtomicInteger(1);
		
		public ExecThreadFactory(String name) {
			this.name = name;
		}
		
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, name+ "-J"+ integer.getAndIncrement());
		}
		
	}

}
