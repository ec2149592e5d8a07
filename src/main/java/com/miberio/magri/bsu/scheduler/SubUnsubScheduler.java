/*
 * Quartz job that finds bulk_sub_unsub_job rows in READY or REUSE status and submits one
 * SubUnsubThread per row to the shared executor service. A static isRunning flag skips a trigger
 * that arrives while another is still querying and submitting. The flag is cleared in finally, so
 * jobs already submitted keep running after it resets.
 */
package com.miberio.magri.bsu.scheduler;

import com.agiserver.helper.DBHelper;
import com.miberio.magri.bsu.beans.BulkSubUnsubJobBean;
import com.miberio.magri.bsu.common.DBConnectionManager;
import com.miberio.magri.bsu.common.Helper;
import com.miberio.magri.bsu.constants.DatabaseConstants;
import com.miberio.magri.bsu.executors.Executor;
import com.miberio.magri.bsu.executors.SubUnsubThread;
import com.miberio.magri.bsu.utils.ServiceUtils;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SubUnsubScheduler implements Job{

	private static final Logger logger = Logger.getLogger(SubUnsubScheduler.class); 
	/**
	 * Static, so it is shared by every instance Quartz creates; it covers only the query and
	 * submit step.
	 */
	public static boolean isRunning=false;
	
	public void execute(JobExecutionContext context)throws JobExecutionException{
		
		
		logger.info("going to start subUnsubScheduler..");
		
		if(isRunning){
			logger.info("subUnsubScheduler already running");
			return;
		}
		
		try{
			isRunning=true;
			
			List<BulkSubUnsubJobBean> pendingJobsList= getListofPendingJobs();
			
			// Returning here still runs the finally block, so the flag is reset.
			if(pendingJobsList.size()<=0){
				logger.info("No pending jobs.");
				return;
			}

			for(BulkSubUnsubJobBean bean:pendingJobsList){
				ThreadGroup tg = new ThreadGroup("JobExecutor");
				// The Thread is passed to submit() as a Runnable, so its run() calls
				// SubUnsubThread.run on a pool thread; the TT<id> name and the group stay with the
				// unstarted Thread object.
				Thread t=new Thread(tg,new SubUnsubThread(bean));
				t.setName("TT"+bean.getId());
				Executor.getInstance().getExecutorService().submit(t);
				
			}
		} catch(Exception ex){
			logger.error(ex.getMessage(),ex);
		}finally {
			isRunning=false;
		}
	}
	private List<BulkSubUnsubJobBean> getListofPendingJobs() {
		List<BulkSubUnsubJobBean> jobsList = new ArrayList<BulkSubUnsubJobBean>();
		Connection conn = null;
		try{
			conn=DBConnectionManager.getInstance().getConnection();
		
			// SubUnsubThread moves each job to RUNNING when it starts, which takes it out of this
			// selection.
			String query = "SELECT * FROM bulk_sub_unsub_job WHERE status = ? OR status = ?";
			List<Map<String,Object>> result=DBHelper.getInstance().query(query, conn, new Object[] {DatabaseConstants.BULK_SUB_UNSUB_JOB_STATUS_READY, DatabaseConstants.BULK_SUB_UNSUB_JOB_STATUS_REUSE});
			// Each column is read with toString(), so a null column throws; the catch logs it and
			// returns the beans built before that row.
			result.forEach(jobMap -> {
				BulkSubUnsubJobBean bean = new BulkSubUnsubJobBean();
				bean.setId(ServiceUtils.getInteger(jobMap.get("id").toString()));
				bean.setTitle(jobMap.get("title").toString());
				bean.setStatus(ServiceUtils.getInteger(jobMap.get("status").toString()));
				bean.setAction(ServiceUtils.getInteger(jobMap.get("action").toString()));
				bean.setUploadDt((Timestamp) jobMap.get("upload_dt"));
				bean.setFileName(jobMap.get("file_name").toString());
				bean.setMaxPtr(ServiceUtils.getInteger(jobMap.get("max_ptr").toString()));
				bean.setLastPtr(ServiceUtils.getInteger(jobMap.get("last_ptr").toString()));
				bean.setGeneratedBy(jobMap.get("generated_by").toString());
				bean.setPaidWallId(ServiceUtils.getInteger(jobMap.get("paid_wall_id").toString()));
				jobsList.add(bean);
			});
		}catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}finally{
			Helper.closeConnection(conn);
		}
		
		return jobsList;
	}
	
	/**
	 * Runs one pass by hand; execute never reads its context, so null is accepted.
	 */
	public static void main(String[] args) throws Exception {
		SubUnsubScheduler scheduler = new SubUnsubScheduler();
		scheduler.execute(null);
	}
	
}
