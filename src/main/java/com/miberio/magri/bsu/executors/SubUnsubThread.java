/*
 * Runs one bulk subscribe or unsubscribe job. It marks the job running and recreates its job_<id>
 * table. It then keeps claiming unprocessed rows from list_<id> and hands one RequestThread per
 * cell number to a fixed pool of tps threads. Each pass sizes its batch from the free space in the
 * pool's queue, and progress is written to bulk_sub_unsub_job after every submission. The conn
 * field is shared by all the database methods and can be replaced by createJobTable or the
 * reconnect loop; when a pass claims no rows, the connection is closed and the pool shut down.
 */
package com.miberio.magri.bsu.executors;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.miberio.magri.bsu.beans.BulkSubUnsubJobBean;
import com.miberio.magri.bsu.common.DBConnectionManager;
import com.miberio.magri.bsu.common.Helper;
import com.miberio.magri.bsu.constants.DatabaseConstants;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class SubUnsubThread implements Runnable {

	private static final Logger logger = Logger.getLogger(SubUnsubThread.class);
	private BulkSubUnsubJobBean bulkSubUnsubJobBean = null;
	private Connection conn;
	/**
	 * Core and maximum size are both tps over a queue with no capacity limit, so run() is what
	 * keeps pending work under tps*QUEUE_CAP_MULTIPLIER.
	 */
	private ThreadPoolExecutor executor;
	private int tps = Integer.valueOf(ConfigurationLoader.getProperty("TPS"));
	private final int QUEUE_CAP_MULTIPLIER = Integer.valueOf(ConfigurationLoader.getProperty("QUEUE_CAP_MULTIPLIER", "100"));
	/**
	 * The configured value is overwritten in run() on every pass before it is used.
	 */
	private Integer burstChunkSize=Integer.valueOf(ConfigurationLoader.getProperty("BURST_CHUNK_SIZE"));
	/**
	 * Shared by all instances and given in milliseconds, default 60000. It is the wait between
	 * queue checks and the minimum length of a pass, and ten times it is the wait between
	 * reconnect attempts.
	 */
	private static Long burstDelay=Long.parseLong(ConfigurationLoader.getProperty("SJE_BURST_DELAY", "60000"));
	
	public SubUnsubThread(BulkSubUnsubJobBean bean) {
		this.bulkSubUnsubJobBean=bean;
		executor=new ThreadPoolExecutor(tps, tps, 10, TimeUnit.SECONDS, 
				new LinkedBlockingQueue<Runnable>(),new SmsJobThreadFactory("STP-J"),new RejectedExecutionHandlerImpl());
		// The field is still null here, so getConnection always asks the manager for a connection.
		conn=getConnection();
	}
	
	private class SmsJobThreadFactory implements ThreadFactory{

		private final String name;
		private final AtomicInteger integer= new AtomicInteger(1);

		public SmsJobThreadFactory(String name){
			this.name=name;
		}

		@Override
		public Thread newThread(Runnable r) {
			// Threads are numbered per factory, so each job's pool names them STP-J-T1, STP-J-T2
			// and so on.
			return new Thread(r,name+"-T"+integer.getAndIncrement());
		}	
	}
	
	private  class RejectedExecutionHandlerImpl implements RejectedExecutionHandler {

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			// Because the queue has no capacity limit, tasks normally reach here after shutdown;
			// they are logged and not run.
			logger.error("=> thread rejected: " + r.toString());
		}
	}
	
	@SuppressWarnings("resource")
	public void run(){
		try {

			logger.info("Starting Bulk Sub Unsub thread, action: "+bulkSubUnsubJobBean.getAction()+" ,jobId: "+bulkSubUnsubJobBean.getId());
			updateJobStatus(DatabaseConstants.BULK_SUB_UNSUB_JOB_STATUS_RUNNING);

			List<Map<String, Object>> cellNumberChunk = null;

			BlockingQueue<Runnable> queue = executor.getQueue();

			/** create job table **/
			String jobTableName = createJobTable(bulkSubUnsubJobBean.getId());
			// Starts at zero for this run, not from the bean's lastPtr, and is compared with
			// maxPtr to decide completion.
			int lastPtr=0;

			do{
				try{
					Integer queueSize=0;
					Integer maxQueueSize=0;
					Long startTime = System.currentTimeMillis();			  			

					// Example: tps 10 and multiplier 100 give a cap of 1000. A queue of 800 leaves
					// 200, which is below 250, so the thread sleeps and checks again. A queue of
					// 700 leaves 300, so the pass goes on with a batch of 300.
					do{
						queueSize= queue.size();
						maxQueueSize=tps*QUEUE_CAP_MULTIPLIER;
						burstChunkSize= queueSize<maxQueueSize?(maxQueueSize-queueSize):0;
						logger.info("next chunk calculation: "+queueSize+" < "+maxQueueSize+" ? "+maxQueueSize+" - "+queueSize+" :  0 = "+burstChunkSize);

						if(burstChunkSize<=0){
							logger.info("subUnsub executor pool queue EXHAUSTED, waiting: "+burstDelay+"ms...");
							Thread.sleep(burstDelay);
						}

						else if(burstChunkSize>0 && burstChunkSize<Math.floor(maxQueueSize/4)){
							logger.info("burst chunk size too small, waiting: "+burstDelay+"ms...");
							Thread.sleep(burstDelay);
						}			  					  				  				  				  				  				 		

					}while(burstChunkSize<=0 || (burstChunkSize>0 && (burstChunkSize<Math.floor(maxQueueSize/4))));

					// getConnection hands back a new connection here because the field is null or
					// closed; between attempts it waits ten burst delays.
					while(conn==null || conn.isClosed()){
						logger.info(" db connection lost, waiting: "+(burstDelay*10)+"ms to get a new db conn...");
						Thread.sleep(burstDelay*10);
						conn=getConnection();
					}

					String tableName="list_"+bulkSubUnsubJobBean.getId();
					// Claims up to burstChunkSize unprocessed rows and marks them processing, so a
					// later pass does not pick them again.
					cellNumberChunk = getCellNumbersList(tableName, burstChunkSize) ;


					Integer cellNumberCount=cellNumberChunk.size();

					logger.info(" tps: " + tps + ", active threads: " + executor.getActiveCount()+", queue size: "+queueSize+", next chunk size: "+burstChunkSize);

					for(Map<String, Object> map:cellNumberChunk){ 
						try {
							String msisdn=map.get("cellno").toString();
							// getApiUrl queries the services table once for every row.
							String apiUrl = getApiUrl(bulkSubUnsubJobBean.getAction());
							apiUrl= apiUrl.replace("#cellno#", msisdn);

							/** call 3rd party API through thread **/
							executor.execute(new RequestThread(msisdn, apiUrl, bulkSubUnsubJobBean.getAction(), jobTableName, tableName));
							// Counts rows submitted over all passes.
							lastPtr++;

							/** update last ptr in bulk_sub_unsub_job table**/
							updateJobPtr(lastPtr);
							logger.info("subUnsub: , active threads: " + executor.getActiveCount()+", queue size: "+queue.size()+", chunk size:"+cellNumberCount+", submitted "+cellNumberCount+" threads...");

						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
					}
					
					// Completion is judged by rows submitted to the pool, not by requests that
					// have finished.
					if(bulkSubUnsubJobBean.getMaxPtr()<=lastPtr) {
						updateJobStatus(DatabaseConstants.BULK_SUB_UNSUB_JOB_STATUS_COMPLETED);
					}

					logger.info("subUnsub: , active threads: " + executor.getActiveCount()+", queue size: "+queue.size()+", chunk size:"+cellNumberCount+", submitted "+cellNumberCount+" threads...");

					
					Long endTime=System.currentTimeMillis();
					Long iterationDuration=endTime-startTime;
					logger.info(" burst start time: "+startTime+", burst end time: "+endTime+", duration: "+iterationDuration);

					// Pads each pass to at least burstDelay. For example, a 15000 ms pass with the
					// default delay sleeps 45000 ms.
					if(burstDelay>iterationDuration){
						logger.info("burst thread sleep:"+(burstDelay-iterationDuration)+" ms!!!");
						Thread.sleep(burstDelay-iterationDuration);
					}
				} catch(Exception e){
					logger.error(e.getMessage(),e);
				}
			} while(cellNumberChunk!=null && cellNumberChunk.size()>0);
		}catch(Exception ex){
			logger.error(ex);
		}finally{
			Helper.closeConnection(conn);
			// shutdown stops new submissions but lets queued RequestThreads finish; run() returns
			// without waiting for them.
			executor.shutdown();
		}
	}

	/** 
	 * to get appropriate api url (sub or unsub) for the job's paid wall
	 **/
	public String getApiUrl(Integer action) throws Exception{
		// Takes unsub_url, or sub_url when action equals the SUB constant. With several rows the
		// last one wins. With no rows it returns null, and run() then logs that row as failed.
		String apiUrl=null;

		String query = "SELECT * FROM services WHERE paid_wall_id = ?";
		List<Map<String,Object>> result=DBHelper.getInstance().query(query, conn, new Object[]{bulkSubUnsubJobBean.getPaidWallId()});
		for(Map<String,Object> map:result){
			apiUrl=map.get("unsub_url").toString();
			if(DatabaseConstants.BULK_SUB_UNSUB_JOB_ACTION_SUB.equals(action)){
				apiUrl=map.get("sub_url").toString();
			}
		}
		return apiUrl;
	}

	/**
	 * Rows are read with FOR UPDATE on the field connection, then marked processing through a
	 * separate pooled connection. The update covers the ids from the first row read to the last,
	 * and its status check leaves rows in that range that are no longer unprocessed untouched.
	 */
	public List<Map<String, Object>> getCellNumbersList(String tableName, Integer limit) throws Exception {
		logger.info("getting list of cell numbers from "+tableName+" which are to be proccesed...");
		String query = "SELECT * FROM "+tableName+" WHERE status = ? ORDER BY id LIMIT "+limit+" FOR UPDATE";
		List<Map<String,Object>> result=DBHelper.getInstance().query(query, conn, new Object[] {DatabaseConstants.LIST_ID_STATUS_UNPROCESSED });
		if(result.size()>0) {
			logger.debug("UPDATE "+tableName+" SET status="+DatabaseConstants.LIST_ID_STATUS_PROCESSING+" WHERE status="+DatabaseConstants.LIST_ID_STATUS_UNPROCESSED+" AND id BETWEEN "+result.get(0).get("id")+" AND "+result.get(result.size()-1).get("id"));
			Connection updateConn = DBConnectionManager.getInstance().getConnection();
			try {
				DBHelper.getInstance().executeDml("UPDATE "+tableName+" SET status=? WHERE status=? AND id BETWEEN "+result.get(0).get("id")+" AND "+result.get(result.size()-1).get("id"), updateConn, new Object[] {DatabaseConstants.LIST_ID_STATUS_PROCESSING,DatabaseConstants.LIST_ID_STATUS_UNPROCESSED });
			} finally {
				// Returning the connection in finally gives it back to the pool even when the
				// update fails.
				DBConnectionManager.getInstance().returnConnection(updateConn);
			}
		}
		return result;
	}


	/**
	 * create table job_<job_id>
	 **/
	public String createJobTable(Integer jobId) throws Exception {
		String query ;
		// Gives the field connection back to the manager and replaces it with a new one.
		DBConnectionManager.getInstance().returnConnection(conn);
		conn = DBConnectionManager.getInstance().getConnection();
		// Dropping the table first means a rerun of the same job starts with an empty job_<id>.
		String jobTableName="job_"+jobId;
		// delete job table if already exists
		query="DROP TABLE IF EXISTS "+jobTableName;
		DBHelper.getInstance().executeDml(query, conn, new Object[0]);

		String jobCreateStatement=ConfigurationLoader.getProperty("JOB_CREATE_STATEMENT");
		// create table job_<id> 
		query = jobCreateStatement.replace("##TABLE_NAME#", jobTableName);
		DBHelper.getInstance().executeDml(query, conn, new Object[0]);
		logger.info("job_id:"+jobId+", created: "+jobTableName);
		
		return jobTableName;

	}

	/** 
	 * update bulk_sub_unsub_job status
	 **/
	public void updateJobStatus(Integer jobStatus) throws Exception{
		// Runs on whichever connection the field holds at the time, including one replaced by the
		// reconnect loop.
		DBHelper.getInstance().executeDml("Update bulk_sub_unsub_job set status = ? where id=?", conn, 
				new Object[] {jobStatus, bulkSubUnsubJobBean.getId()});
	}


	/** 
	 * update bulk_sub_unsub_job last_ptr
	 **/
	public void updateJobPtr(Integer lastPtr) throws Exception{
		DBHelper.getInstance().executeDml("Update bulk_sub_unsub_job set last_ptr = ? where id=?", conn, 
				new Object[] {lastPtr, bulkSubUnsubJobBean.getId()});
	}


	public Connection getConnection(){
		Connection conn=null;
		try{
			// isValid waits up to 5 seconds. A new connection is returned only when the field's
			// connection is missing, closed or invalid; otherwise null is returned, so callers use
			// this only when the field is null or closed.
			if(this.conn==null || this.conn.isClosed() || !this.conn.isValid(5)){
				conn=DBConnectionManager.getInstance().getConnection();
			}

		}catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
		return conn;
	}

}
