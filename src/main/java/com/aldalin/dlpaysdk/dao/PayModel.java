/*
 * Mutable bean with six fields, each with a getter and a setter that stores the value unchecked.
 * The two Long fields stay null and the two int fields stay 0 until they are set, so callers must
 * handle null when unboxing.
 */
package com.aldalin.dlpaysdk.dao;

public class PayModel {
	private Long rowCrtTs;
	private Long rowUpdTs;
	private String appid;
	private String chnlCode;
	private int chnlTp;
	private int status;
	public Long getRowCrtTs() {
		return rowCrtTs;
	}
	public void setRowCrtTs(Long rowCrtTs) {
		this.rowCrtTs = rowCrtTs;
	}
	public Long getRowUpdTs() {
		return rowUpdTs;
	}
	public void setRowUpdTs(Long rowUpdTs) {
		this.rowUpdTs = rowUpdTs;
	}
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
	
	public String getChnlCode() {
		return chnlCode;
	}
	public void setChnlCode(String chnlCode) {
		this.chnlCode = chnlCode;
	}
	public int getChnlTp() {
		return chnlTp;
	}
	public void setChnlTp(int chnlTp) {
		this.chnlTp = chnlTp;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	
}
