/*
 * Carries one row of a bulk subscribe or unsubscribe job as a plain mutable bean. Every field has
 * a setter, and only id, action, maxPtr and paidWallId can be read back through getters.
 */
package com.miberio.magri.bsu.beans;

import java.sql.Timestamp;

/**
 * One row of bulk_sub_unsub_job.
 */
public class BulkSubUnsubJobBean {

	/**
	 * The fields are Integer wrappers and start as null, so unboxing an unset getter into an int
	 * throws NullPointerException.
	 */
	private Integer id;
	private String title;
	private Integer status;
	private Integer action;
	private Timestamp uploadDt;
	private String fileName;
	/**
	 * In the scheduler tests, max_ptr holds the row count of the job's list, and last_ptr must
	 * equal it once the job is completed.
	 */
	private Integer maxPtr;
	private Integer lastPtr;
	private String generatedBy;
	private Integer paidWallId;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public Integer getAction() {
		return action;
	}
	public void setAction(Integer action) {
		this.action = action;
	}
	public void setUploadDt(Timestamp uploadDt) {
		this.uploadDt = uploadDt;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public Integer getMaxPtr() {
		return maxPtr;
	}
	public void setMaxPtr(Integer maxPtr) {
		this.maxPtr = maxPtr;
	}
	public void setLastPtr(Integer lastPtr) {
		this.lastPtr = lastPtr;
	}
	public void setGeneratedBy(String generatedBy) {
		this.generatedBy = generatedBy;
	}
	public Integer getPaidWallId() {
		return paidWallId;
	}
	public void setPaidWallId(Integer paidWallId) {
		this.paidWallId = paidWallId;
	}

}
