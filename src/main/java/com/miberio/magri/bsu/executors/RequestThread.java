/*
 * Handles one phone number per task. It calls the given API URL, parses the JSON reply, inserts an
 * attempt row into the result table, then marks the number processed in the list table. Each
 * database statement borrows a pooled connection and returns it. The finally block pads every run
 * to at least threadDelay milliseconds.
 */
package com.miberio.magri.bsu.executors;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.miberio.magri.bsu.common.DBConnectionManager;
import com.miberio.magri.bsu.common.Helper;
import com.miberio.magri.bsu.constants.DatabaseConstants;
import com.miberio.magri.bsu.utils.ServiceUtils;

import java.sql.Connection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RequestThread implements Runnable{
	
	private static final Logger logger = Logger.getLogger(RequestThread.class);
	String msisdn = null;
	String apiUrl = null;
	Integer action = null;
	String tableName = null;
	String listTableName = null;
	/**
	 * Defaults to 100 ms when THREAD_DELAY_VALUE is not set.
	 */
	private static int threadDelay=Integer.parseInt(ConfigurationLoader.getProperty("THREAD_DELAY_VALUE","100"));
	
	public RequestThread(String msisdn,String apiUrl,Integer action,String tableName,String listTableName){
		this.msisdn = msisdn;
		this.apiUrl = apiUrl;
		this.action = action;
		this.tableName = tableName;
		this.listTableName = listTableName;
	}
	
	@Override
	public void run() {
		try {
			logger.debug("cellno:"+msisdn+" ,new cell number received, sending request...");
			sendApiRequest();
			
		}catch(Exception ex){
			// Logs only the exception's string form, without a stack trace.
			logger.error(ex);
		}
	}
	
	private void sendApiRequest() {
		
		logger.info("cellno:"+msisdn+" ,sending request ");
		long startTime =new Date().getTime();
		
		try {			
			Long requestTime = System.currentTimeMillis();
			String apiResponse = Helper.makeWebServiceRequest(apiUrl);
			Long responseTime = System.currentTimeMillis();
			
			// A null or blank reply is stored as response code 404 with a null message.
			if(apiResponse==null || apiResponse.trim().length() <= 0){
				logger.info("cellno:"+msisdn+" ,api failed");
				saveRequestAttempt(requestTime,responseTime,404,null,apiUrl);
				updateMsisdnRecord();
				return;
			}
					
			logger.info("cellno:"+msisdn+", api response: "+apiResponse);
			
			JSONParser parser = new JSONParser();
			JSONObject apiDetails = (JSONObject)parser.parse(apiResponse);
			
			// If "message" or "responseCode" is absent, toString throws. The catch below logs it,
			// and neither the attempt row nor the list status is written.
			String message = apiDetails.get("message").toString();
			Integer responseCode = ServiceUtils.getInteger(apiDetails.get("responseCode").toString());
			
			if(DatabaseConstants.BULK_SUB_UNSUB_JOB_ACTION_UNSUB.equals(action)){
				
				String isUnSub = apiDetails.get("IS_UN_SUB")!=null?apiDetails.get("IS_UN_SUB").toString():null;
				String subDt=null;
				Integer status = DatabaseConstants.JOB_ID_STATUS_INVALID;
				double totalChargedAmount = 0 ;
				
				// The three conditions cover every response code, so the initial INVALID status is
				// always replaced. Code 100 with IS_UN_SUB "Y" is a success carrying sub_dt and
				// the charged amount. Code 100 without it means not an active subscriber. Any
				// other code is unsuccessful.
				if(responseCode.equals(100) && "Y".equals(isUnSub)){
					status = DatabaseConstants.JOB_ID_STATUS_SUCCESSFUL;
					subDt = apiDetails.get("sub_dt").toString();
					totalChargedAmount = Double.parseDouble(apiDetails.get("total_charged_amount").toString());
				}
				
				if(responseCode.equals(100) && !"Y".equals(isUnSub)){
					status = DatabaseConstants.JOB_ID_STATUS_NOT_ACTIVE_SUBSCRIBER;
				}
				
				if(!responseCode.equals(100)){
					status = DatabaseConstants.JOB_ID_STATUS_UNSUCCESSFUL;
				}
				saveUnsubRequestAttempt(requestTime,responseTime,responseCode,message,apiUrl,status,subDt,totalChargedAmount);
				updateMsisdnRecord();
				return;
			}
			
			// Reached for any action other than unsubscribe; only the code and message are stored.
			saveRequestAttempt(requestTime,responseTime,responseCode,message,apiUrl);
			updateMsisdnRecord();
				
		}catch(Exception e){
			// Database failures land here too. If the insert failed, updateMsisdnRecord never ran
			// and the number stays unprocessed.
			logger.error(e.getMessage(),e);
			return;
		}finally{
			// throttle so that each request takes at least threadDelay ms
			long timeDiff = new Date().getTime()-startTime;
			// With threadDelay 100 and a run of 30 ms, sleepThread pauses 70 ms. A run of 100 ms
			// or more does not pause.
			if(timeDiff < threadDelay){
				sleepThread(timeDiff);
			}
		}
		
	}
	
	private void sleepThread(long timeDiff) {
		try {
			// An interrupt ends the pause early and is only logged.
			Thread.sleep(threadDelay-timeDiff);
		}catch(InterruptedException e){
			logger.error(e.getMessage(),e);
		}
	}
	
	private void saveUnsubRequestAttempt(Long requestTime, Long responseTime, Integer responseCode, String reponseMessage, String url,Integer status,String subDt,double totalChargedAmount) throws Exception {
		
		// Millisecond times become whole seconds by integer division, so 5999 ms becomes 5.
		// unsub_dt is set by the database's NOW().
		String query = "INSERT INTO "+tableName
				+ " (cellno,api_url,request_dt,action,response_dt,response_code,response_desc,unsub_dt,unsub_status,sub_dt,total_charged_amount) VALUES(?,?,FROM_UNIXTIME("+(requestTime/1000)+"),?,FROM_UNIXTIME("+(responseTime/1000)+"),?,?,NOW(),?,?,?)";
		executeDml(query, new Object[]{msisdn,url,action,responseCode,reponseMessage,status,subDt,totalChargedAmount});
	}

	private void saveRequestAttempt(Long requestTime, Long responseTime, Integer responseCode, String reponseMessage, String url) throws Exception {
		
		// For an unsubscribe this path is reached only on a blank API reply, and then unsub_dt
		// receives the timestamp.
		String actionDateColumn = DatabaseConstants.BULK_SUB_UNSUB_JOB_ACTION_UNSUB.equals(action)?"unsub_dt":"sub_dt";
		
		String query = "INSERT INTO "+tableName
				+ " (cellno,api_url,request_dt,action,response_dt,response_code,response_desc,"+actionDateColumn+") VALUES(?,?,FROM_UNIXTIME("+(requestTime/1000)+"),?,FROM_UNIXTIME("+(responseTime/1000)+"),?,?,NOW())";
		executeDml(query, new Object[]{msisdn,url,action,responseCode,reponseMessage});
	}

	private void updateMsisdnRecord() throws Exception {
		
		// Marks every list row with this cellno.
		String query = "UPDATE "+listTableName+" SET status=? WHERE cellno=?";
		executeDml(query, new Object[]{DatabaseConstants.LIST_ID_STATUS_PROCESSED,msisdn});
	}

	/**
	 * Runs the statement on a borrowed connection and gives it back.
	 */
	private void executeDml(String query, Object[] params) throws Exception {
		// Each call borrows its own connection, so the insert and the following update run as
		// separate borrows. The finally returns it to the pool even when the statement fails.
		Connection conn = DBConnectionManager.getInstance().getConnection();
		try {
			DBHelper.getInstance().executeDml(query, conn, params);
		} finally {
			DBConnectionManager.getInstance().returnConnection(conn);
		}
	}

}
