/*
 * Carries a snapshot of the offline request queue: the counts and stored values of pending and
 * failed requests, the configured limits, per-type breakdowns and the failed requests themselves.
 * Code in this package builds it through the no-argument constructor and package-private setters.
 * Callers outside the package can only read it through the public getters.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;
import java.util.List;

/**
 * DTO for storage of request queue status.
 */
public class RequestQueueStatus {
	private long totalNumberOfPendingRequests;
	private long totalNumberOfFailedRequests;
	private long pendingRequestsStorageLimit;
	private long pendingRequestsValueLimit;
	private long totalPendingValueStored;
	private long totalFailedValueStored;
	/**
	 * This date time is a plain string whose pattern is given by dateTimeFormat, so the two must
	 * be read together to parse it.
	 */
	private String dateTimeOfOldestStoredRequest;
	/**
	 * All four maps are keyed by request type and returned as-is; HashMap.get yields null for a
	 * type with no entry, so unboxing the Long straight into a long would throw
	 * NullPointerException.
	 */
	private HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingRequestVolumesByRequestType;
	private HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingRequestTotalsByRequestType;
	private HashMap<OfflineRequest.CEMOfflineRequestType, Long> failedRequestVolumesByRequestType;
	private HashMap<OfflineRequest.CEMOfflineRequestType, Long> failedRequestTotalsByRequestType;
	private List<String> failedOfflineRequests;
	private String dateTimeFormat;
	
	/**
	 * Package-private, so only code in this package creates instances; until the setters run, the
	 * long fields read 0 and the object fields read null.
	 */
	RequestQueueStatus(){}
	
	public String getDateTimeFormat() {
		return dateTimeFormat;
	}
	public long getTotalNumberOfPendingRequests() {
		return totalNumberOfPendingRequests;
	}
	public long getTotalNumberOfFailedRequests() {
		return totalNumberOfFailedRequests;
	}
	public long getPendingRequestsStorageLimit() {
		return pendingRequestsStorageLimit;
	}
	public long getPendingRequestsValueLimit() {
		return pendingRequestsValueLimit;
	}
	public long getTotalPendingValueStored() {
		return totalPendingValueStored;
	}
	public long getTotalFailedValueStored() {
		return totalFailedValueStored;
	}
	public String getDateTimeOfOldestStoredRequest() {
		return dateTimeOfOldestStoredRequest;
	}
	/**
	 * Getters hand back the stored map and list references themselves, so a caller that modifies
	 * them changes this object's contents.
	 */
	public HashMap<OfflineRequest.CEMOfflineRequestType, Long> getPendingRequestVolumesByRequestType() {
		return pendingRequestVolumesByRequestType;
	}
	public HashMap<OfflineRequest.CEMOfflineRequestType, Long> getPendingRequestTotalsByRequestType() {
		return pendingRequestTotalsByRequestType;
	}
	public HashMap<OfflineRequest.CEMOfflineRequestType, Long> getFailedRequestVolumesByRequestType() {
		return failedRequestVolumesByRequestType;
	}
	public HashMap<OfflineRequest.CEMOfflineRequestType, Long> getFailedRequestTotalsByRequestType() {
		return failedRequestTotalsByRequestType;
	}	
	public List<String> getFailedOfflineRequests() {
		return failedOfflineRequests;
	}
	
	/**
	 * Setters are independent assignments with no validation or required order; negative counts or
	 * limits are stored as given.
	 */
	void setTotalNumberOfPendingRequests(long totalNumberOfPendingRequests) {
		this.totalNumberOfPendingRequests = totalNumberOfPendingRequests;
	}
	void setTotalNumberOfFailedRequests(long totalNumberOfFailedRequests) {
		this.totalNumberOfFailedRequests = totalNumberOfFailedRequests;
	}
	void setPendingRequestsStorageLimit(long pendingRequestsStorageLimit) {
		this.pendingRequestsStorageLimit = pendingRequestsStorageLimit;
	}
	void setTotalPendingValueStored(long totalPendingValueStored) {
		this.totalPendingValueStored = totalPendingValueStored;
	}
	void setTotalFailedValueStored(long totalFailedValueStored) {
		this.totalFailedValueStored = totalFailedValueStored;
	}
	void setPendingRequestsValueLimit(long pendingRequestsValueLimit) {
		this.pendingRequestsValueLimit = pendingRequestsValueLimit;
	}
	void setDateTimeOfOldestStoredRequest(
			String dateTimeOfOldestStoredRequest) {
		this.dateTimeOfOldestStoredRequest = dateTimeOfOldestStoredRequest;
	}
	/**
	 * Each map setter keeps the caller's map reference, so later changes made by the builder show
	 * through to readers.
	 */
	void setPendingRequestVolumesByRequestType(
			HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingRequestVolumesByRequestType) {
		this.pendingRequestVolumesByRequestType = pendingRequestVolumesByRequestType;
	}
	void setPendingRequestTotalsByRequestType(
			HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingRequestTotalsByRequestType) {
		this.pendingRequestTotalsByRequestType = pendingRequestTotalsByRequestType;
	}
	void setFailedRequestVolumesByRequestType(
			HashMap<OfflineRequest.CEMOfflineRequestType, Long> failedRequestVolumesByRequestType) {
		this.failedRequestVolumesByRequestType = failedRequestVolumesByRequestType;
	}
	void setFailedRequestTotalsByRequestType(
			HashMap<OfflineRequest.CEMOfflineRequestType, Long> failedRequestTotalsByRequestType) {
		this.failedRequestTotalsByRequestType = failedRequestTotalsByRequestType;
	}
	void setFailedOfflineRequests(List<String> failedOfflineRequests) {
		this.failedOfflineRequests = failedOfflineRequests;
	}
	void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

}
